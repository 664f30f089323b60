// Stand-in for com.cantrowitz RxBroadcast (not served here): a small working replacement, broadcasts as an Observable.
package com.cantrowitz.rxbroadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.reactivex.Observable

object RxBroadcast {
    /** Emits each broadcast [filter] matches while subscribed; the receiver is unregistered on dispose. */
    @JvmStatic
    fun fromBroadcast(context: Context, filter: IntentFilter): Observable<Intent> = Observable.create { emitter ->
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = emitter.onNext(intent)
        }
        context.registerReceiver(receiver, filter)
        emitter.setCancellable { context.unregisterReceiver(receiver) }
    }
}
