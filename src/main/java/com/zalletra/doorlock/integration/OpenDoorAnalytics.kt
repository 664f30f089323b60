/*
 * Holds one Analytics object whose screen reports only write a debug log line with the screen name
 * and the activity class.
 */
package com.zalletra.doorlock.integration

import android.app.Activity
import com.carlosefonseca.common.utils.Log

/** The open-door screen's analytics. */
object OpenDoorAnalytics {
    val analytics = Analytics()

    /** Reports the screens shown to the log. */
    class Analytics {
        fun screen(activity: Activity, name: String) = Log.d(OpenDoorAnalytics::class.java.simpleName, "screen $name (${activity.javaClass.simpleName})")
    }
}
