/*
 * Runs only as a started service: onBind returns null, so nothing can bind to it.
 */
package com.zalletra.voip

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Holds an incoming call's heads-up notification while it runs; the phone screen stops it. */
class HeadsUpNotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
