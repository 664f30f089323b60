package com.zalletra.app

import android.graphics.Color

/** The entity's colours. */
data class AppTheme(val colorOverWhite: Int = Color.parseColor("#FF607D8B"))
