/*
 * Watches WiFi and reachability for features that need a given network. isConnectedToWifi
 * re-evaluates the current SSID on every network-state broadcast. ping checks that an address
 * answers at all.
 */
package com.zalletra.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import com.carlosefonseca.common.CFApp
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL

/** Whether the device is on a WiFi network a feature requires. */
enum class ConnectedToRequiredWiFi { Connected, NotConnected, Unknown }

object NetworkObservable {
    /** Whether the WiFi network is one of [ssids] (any will do when null), again on each network change. */
    fun isConnectedToWifi(ssids: List<String>?): Observable<ConnectedToRequiredWiFi> =
        if (ssids == null) Observable.just(ConnectedToRequiredWiFi.Connected)
        else Observable.create<Intent> { emitter ->
            val context = CFApp.storedContext
            // Registers one receiver per subscriber and unregisters it when that subscription is
            // disposed.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) = emitter.onNext(intent)
            }
            context.registerReceiver(receiver, IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            emitter.setCancellable { context.unregisterReceiver(receiver) }
        }.startWith(Intent()).map {
            // The broadcast's intent is never read: the SSID comes from WifiManager with Android's
            // surrounding quotes trimmed, so "\"Lobby\"" becomes Lobby. The startWith(Intent())
            // above gives one evaluation at subscription.
            val ssid = (CFApp.storedContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo?.ssid?.trim('"')
            when {
                // "<unknown ssid>" is what Android reports when it cannot name the network. An
                // empty ssids list never matches, so it yields Unknown or NotConnected. Repeated
                // results are dropped below, so a broadcast that changes nothing emits nothing.
                ssid == null || ssid == "<unknown ssid>" -> ConnectedToRequiredWiFi.Unknown
                ssid in ssids -> ConnectedToRequiredWiFi.Connected
                else -> ConnectedToRequiredWiFi.NotConnected
            }
        }.distinctUntilChanged()

    /** Completes once [url] answers. */
    fun ping(url: String): Completable = Completable.fromAction {
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 5000
            // Reading responseCode sends the request, so any HTTP status, even 500, completes.
            // Only a connection failure or timeout ends in an error.
            responseCode
            disconnect()
        }
    }.subscribeOn(Schedulers.io())
}
