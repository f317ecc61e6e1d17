// Stand-in for RootEncoder (not served here): a plain SurfaceView for layouts, and the GL interface
// that holds the stream's filter; nothing is rendered.
package com.pedro.library.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender

/**
 * Holds only one filter, so filtersCount returns 0 or 1.
 */
class OpenGlView(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs) {
    var filter: ImageObjectFilterRender? = null
        private set

    fun setFilter(filter: ImageObjectFilterRender) { this.filter = filter }
    fun filtersCount() = if (filter == null) 0 else 1
}
