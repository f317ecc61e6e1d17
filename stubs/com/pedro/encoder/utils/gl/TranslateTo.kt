// Stand-in for RootEncoder (not served here): only the constant that the app uses.
package com.pedro.encoder.utils.gl

enum class TranslateTo { BOTTOM }
