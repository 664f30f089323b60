/*
 * Java-callable static helper that switches a view between GONE and VISIBLE only.
 */
package com.carlosefonseca.common.extensions

import android.view.View

object ViewExtensions {
    /** Hides [view] without keeping its space when [gone], else shows it. */
    @JvmStatic fun setGone(view: View, gone: Boolean) {
        view.visibility = if (gone) View.GONE else View.VISIBLE
    }
}
