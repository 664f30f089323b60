/*
 * Exposes one Analytics object whose events are only written to the debug log under the
 * StatisticConstants tag.
 */
package com.zalletra.common.keys

import com.carlosefonseca.common.utils.Log

/** Where the app reports its statistic events. */
object StatisticConstants {
    val analytics = Analytics()

    /** Reports statistic events to the log. */
    class Analytics {
        // The three parts are joined with spaces, and a null label prints as "null".
        fun event(category: String, action: String, label: String?) = Log.d(StatisticConstants::class.java.simpleName, "$category $action $label")
    }
}
