/*
 * Builds one home-list item in code: a text view wrapped in a frame layout, and the layout is what
 * gets added.
 */
package com.zalletra.home

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

/**
 * One item of a home list: [selectorView] shows and takes the click, [view] (its parent) plays the pulse.
 */
class Holder(context: Context) {
    val selectorView = TextView(context)
    val view = FrameLayout(context).apply { addView(selectorView) }
}
