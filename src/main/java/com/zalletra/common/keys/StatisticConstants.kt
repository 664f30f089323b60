package com.zalletra.common.keys

import com.carlosefonseca.common.utils.Log

/** Where the app reports its statistic events. */
object StatisticConstants {
    val analytics = Analytics()
}

/** Reports statistic events to the log. */
class Analytics {
    companion object {
        private val TAG = Analytics::class.java.simpleName
    }

    fun event(category: String, action: String, label: String?) {
        Log.d(TAG, "$category $action $label")
    }
}
