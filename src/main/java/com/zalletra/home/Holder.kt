package com.zalletra.home

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

/** One item of a home list: [selectorView] shows and takes the click, its parent plays the pulse. */
class Holder(context: Context) {
    val selectorView = TextView(context).also { FrameLayout(context).addView(it) }
}
