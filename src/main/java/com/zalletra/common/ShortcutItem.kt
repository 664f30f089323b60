/*
 * Holds a shortcut's label, icon resource and tap handlers for the code that shows it.
 */
package com.zalletra.common

import android.view.View

/** A home shortcut: label, icon and what a tap and a long tap on it do. */
class ShortcutItem(val shortLabel: String?, val appIconResId: Int, val action: (View) -> Unit, val longAction: (View) -> Unit) {
    /**
     * Shorter form for shortcuts with no long-tap behaviour, where the long action does nothing.
     */
    constructor(shortLabel: String?, icon: Int, onTap: (View) -> Unit) : this(shortLabel, icon, onTap, {})
}
