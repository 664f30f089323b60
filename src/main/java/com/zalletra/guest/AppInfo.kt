/*
 * Hands out the context that CFApp stores, read again on each access.
 */
package com.zalletra.guest

import android.content.Context
import com.carlosefonseca.common.CFApp

/** The app's context for code that has none. */
object AppInfo {
    val context: Context get() = CFApp.storedContext
}
