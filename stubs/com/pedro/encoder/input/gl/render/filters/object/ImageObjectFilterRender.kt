// Stand-in for RootEncoder (not served here): the GL renderer is not rebuilt, so this overlay
// filter only keeps the image, scale and position that it is given.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap
import com.pedro.encoder.utils.gl.TranslateTo

class ImageObjectFilterRender {
    var image: Bitmap? = null
        private set
    var scale = 100f to 100f
        private set
    var position: TranslateTo? = null
        private set

    fun setImage(image: Bitmap) { this.image = image }
    fun setScale(scaleX: Float, scaleY: Float) { scale = scaleX to scaleY }
    fun setPosition(position: TranslateTo) { this.position = position }
}
