package com.carlosefonseca.common.utils

import android.os.Handler
import android.os.Looper

/** The maker's small code helpers. */
object CodeUtils {
    /** Runs [r] now on the main thread, or posts it there. */
    @JvmStatic fun runOnUIThread(r: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run() else Handler(Looper.getMainLooper()).post(r)
    }
}
