/*
 * The text is always assigned, and both null and empty text hide the view with GONE.
 */
package com.carlosefonseca.common.utils

import android.view.View
import android.widget.TextView

object ViewUtils {
    /** Shows [text] in [view], or hides the view when there is none. */
    @JvmStatic fun setVisibleText(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
