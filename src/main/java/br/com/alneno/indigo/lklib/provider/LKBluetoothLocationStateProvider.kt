/*
 * Tracks whether Bluetooth and GPS location are on, and tells registered listeners when either
 * changes. init must run first: it reads the starting states and registers one receiver for both
 * system broadcasts. That receiver updates the flags and notifies listeners only when a state
 * actually flips. register gives a new listener the current states at once, so it needs no
 * separate query. Changes to the listener list and loops over it are guarded by this object's
 * monitor.
 */
package br.com.alneno.indigo.lklib.provider

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.LOCATION_SERVICE
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

object LKBluetoothLocationStateProvider {
    private val listeners = ArrayList<LKBluetoothLocationStateListener>()

    private var locationManager: LocationManager? = null
    var isBluetoothEnabled = false
        private set
    var isLocationEnabled = false
        private set

    @JvmStatic
    fun init(context: Context) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Counts as enabled only if the BLUETOOTH permission is granted, an adapter exists and it
        // is on, so a device with no adapter starts as false.
        isBluetoothEnabled = (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED
            && bluetoothAdapter != null && bluetoothAdapter.isEnabled)
        // The same receiver is registered twice, once per action, so onReceive has to branch on
        // the action.
        context.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        locationManager = context.getSystemService(LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked, so network-based location alone leaves this false.
        isLocationEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        context.registerReceiver(stateReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    private val stateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == null) return
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                // Transitional states such as turning on or turning off, and the ERROR default for
                // a missing extra, are ignored, so listeners see only settled states.
                if ((bluetoothState == BluetoothAdapter.STATE_OFF
                        || bluetoothState == BluetoothAdapter.STATE_ON)) {
                    val bluetoothisOn = bluetoothState == BluetoothAdapter.STATE_ON
                    // Repeated broadcasts are dropped: STATE_ON while already enabled changes
                    // nothing and notifies no listener.
                    if (bluetoothisOn != isBluetoothEnabled) {
                        isBluetoothEnabled = bluetoothisOn
                        synchronized(this@LKBluetoothLocationStateProvider) {
                            for (listener in listeners) {
                                listener.onBluetoothStateChanged(bluetoothisOn)
                            }
                        }
                    }
                }
            } else if (action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                // The broadcast carries no GPS state, so it is queried again here.
                val locationisOn = locationManager != null && locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
                if (locationisOn != isLocationEnabled) {
                    isLocationEnabled = locationisOn
                    synchronized(this@LKBluetoothLocationStateProvider) {
                        for (listener in listeners) {
                            listener.onLocationStateChanged(locationisOn)
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    fun register(listener: LKBluetoothLocationStateListener) {
        // A listener that is already registered is ignored, so it is called at most once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            // Both callbacks fire right away with the current values, even though nothing has
            // changed.
            listener.onBluetoothStateChanged(isBluetoothEnabled)
            listener.onLocationStateChanged(isLocationEnabled)
        }
    }

    @Synchronized
    fun unregister(listener: LKBluetoothLocationStateListener) {
        // Removing a listener that was never registered has no effect.
        listeners.remove(listener)
    }
}
