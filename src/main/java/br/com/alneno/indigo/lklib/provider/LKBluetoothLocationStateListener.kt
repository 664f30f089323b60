/*
 * Implementers get one call per change, carrying the new on or off state of that service.
 */
package br.com.alneno.indigo.lklib.provider

/** Hears the Bluetooth and GPS location states that [LKBluetoothLocationStateProvider] reports. */
interface LKBluetoothLocationStateListener {
    fun onBluetoothStateChanged(isEnabled: Boolean)
    fun onLocationStateChanged(isEnabled: Boolean)
}
