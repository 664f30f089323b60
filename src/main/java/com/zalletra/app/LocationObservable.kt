/*
 * Hands out CFApp's stored context, read again on every access.
 */
package com.zalletra.app

import android.content.Context
import com.carlosefonseca.common.CFApp

/** The app's context for code that has none. */
object LocationObservable {
    val context: Context get() = CFApp.storedContext
}
