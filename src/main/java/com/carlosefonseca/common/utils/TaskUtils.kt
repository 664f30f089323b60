/*
 * Holds one reusable Bolts continuation; it always returns null, so a task continued with it has a
 * null result.
 */
package com.carlosefonseca.common.utils

import bolts.Continuation

object TaskUtils {
    private val TAG = TaskUtils::class.java.simpleName

    /** Ends a task chain: logs its error, if any. */
    @JvmField val LogErrorContinuation = Continuation<Any?, Any?> { task ->
        if (task.isFaulted) Log.e(TAG, task.error.toString(), task.error)
        null
    }
}
