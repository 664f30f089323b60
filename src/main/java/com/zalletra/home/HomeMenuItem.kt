/*
 * Holds one home menu entry: its display data, target screen and an optional mutable Intent to
 * launch.
 */
package com.zalletra.home

import android.content.Intent
import com.carlosefonseca.common.extensions.toClassNameBundleString
import com.zalletra.screens.model.ScreenType

data class HomeMenuItem(
    val name: String,
    val screenType: ScreenType,
    val imageRes: Int?,
    val imageUrl: String?,
    val requireStayToOpen: Boolean,
    var intent: Intent? = null,
    val headerText : String?,
    val headerIcon : String?, 
    val flutterRoute : String? = null,
    val screenId: Int
) {
    /**
     * Shows the intent through toClassNameBundleString, or prints null when no intent is set.
     */
    override fun toString(): String = "HomeMenuItem[$name, $screenType, ${intent?.toClassNameBundleString()}]"
}
