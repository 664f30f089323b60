package com.zalletra.app

import android.graphics.Color

/** The app's colours. */
object AppTheme {
    /** For text and icons over images. */
    fun colorOverImage() = Color.WHITE
}
