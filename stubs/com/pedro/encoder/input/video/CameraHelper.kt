// Stand-in for RootEncoder (not served here): only the constant that the app uses.
package com.pedro.encoder.input.video

class CameraHelper {
    enum class Facing { BACK }
}
