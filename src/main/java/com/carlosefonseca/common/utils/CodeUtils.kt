/*
 * runOnUIThread runs inline on the main looper and otherwise posts to a new main-looper Handler.
 * toast depends on it and on CFApp's stored context, so the Application must already be created.
 */
package com.carlosefonseca.common.utils

import android.os.Handler
import android.os.Looper

/** The maker's small code helpers. */
object CodeUtils {
    @JvmStatic fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

    /** Runs [r] now on the main thread, or posts it there. */
    @JvmStatic fun runOnUIThread(r: Runnable) {
        if (isMainThread()) r.run() else Handler(Looper.getMainLooper()).post(r)
    }

    /** Shows [msg] in a short toast, from any thread. */
    @JvmStatic fun toast(msg: String) = runOnUIThread { android.widget.Toast.makeText(com.carlosefonseca.common.CFApp.storedContext, msg, android.widget.Toast.LENGTH_SHORT).show() }
}
