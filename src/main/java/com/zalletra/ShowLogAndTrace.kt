/*
 * Logs at error level; the message is the throwable's toString.
 */
package com.zalletra

import com.carlosefonseca.common.utils.Log

/** Logs [e] as an error of [tag], with its stack trace. */
fun showLogAndTrace(tag: String, e: Throwable) {
    Log.e(tag, e.toString(), e)
}
