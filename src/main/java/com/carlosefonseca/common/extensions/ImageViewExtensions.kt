package com.carlosefonseca.common.extensions

import android.graphics.PorterDuff
import android.widget.ImageView

/** Paints the image in [color]. */
fun ImageView.tint(color: Int) = setColorFilter(color, PorterDuff.Mode.SRC_IN)
