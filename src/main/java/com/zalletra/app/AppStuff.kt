/*
 * Gives code without an activity the stored app context. It closes screens by walking a copy of
 * ActivityLifecycle.activities, so the loop is unaffected if that list changes as screens finish.
 */
package com.zalletra.app

import android.content.Context
import com.carlosefonseca.common.CFApp

/** App-wide handles for code without an activity. */
object AppStuff {
    val context: Context get() = CFApp.storedContext

    /** Closes every open screen, so the app starts over from the next one opened. */
    fun reset() = ActivityLifecycle.activities.toList().forEach { it.finish() }
}
