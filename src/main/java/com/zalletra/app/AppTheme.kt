package com.zalletra.app

import android.graphics.Color
import android.widget.Button

/** The app's colours. */
object AppTheme {
    /** For text and icons over images. */
    fun colorOverImage() = Color.WHITE

    /** The app's main colour with white text, for a button over a white background. */
    fun setColorsOnButtonOverWhite(button: Button) {
        button.setBackgroundColor(Color.rgb(0, 87, 128))
        button.setTextColor(Color.WHITE)
    }
}
