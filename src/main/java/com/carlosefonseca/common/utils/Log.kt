/*
 * Wrappers over android.util.Log that Java can call as static methods; JvmOverloads gives w and e
 * an overload without a throwable.
 */
package com.carlosefonseca.common.utils

/** The maker's logger, writing to the Android log; [r] lines are the ones worth a remote log too. */
object Log {
    private const val TAG = "Log"

    @JvmStatic fun d(tag: String, msg: String) { android.util.Log.d(tag, msg) }

    @JvmStatic fun v(tag: String, msg: String) { android.util.Log.v(tag, msg) }

    /**
     * Logs under the fixed tag "Log".
     */
    @JvmStatic fun i(msg: String) { android.util.Log.i(TAG, msg) }

    /**
     * Joins msg and args with spaces: i(tag, "a", 1, null) logs "a 1 null".
     */
    @JvmStatic fun i(tag: String, msg: String, vararg args: Any?) { android.util.Log.i(tag, (listOf(msg) + args).joinToString(" ")) }

    @JvmStatic @JvmOverloads fun w(tag: String, msg: String, e: Throwable? = null) { android.util.Log.w(tag, msg, e) }

    @JvmStatic @JvmOverloads fun e(tag: String, msg: String, e: Throwable? = null) { android.util.Log.e(tag, msg, e) }

    /**
     * Writes at info level, like the tagged i.
     */
    @JvmStatic fun r(tag: String, msg: String) { android.util.Log.i(tag, msg) }
}
