/*
 * Checks that the provider reports Bluetooth and GPS state to registered listeners. Registering
 * hands over both current states at once, later system broadcasts are passed on only when a state
 * really changes, and unregistering stops all calls. The listener appends each call to events as
 * "bt:" or "gps:" plus the boolean, so a test can compare the whole sequence in order.
 */
package br.com.alneno.indigo.lklib.provider

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LKBluetoothLocationStateProviderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val events = ArrayList<String>()
    private val listener = object : LKBluetoothLocationStateListener {
        override fun onBluetoothStateChanged(isEnabled: Boolean) { events += "bt:$isEnabled" }
        override fun onLocationStateChanged(isEnabled: Boolean) { events += "gps:$isEnabled" }
    }
    private val locationManager = app.getSystemService(LocationManager::class.java)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH)
        // Both sources start switched off, which is why registering yields "bt:false" and
        // "gps:false".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        LKBluetoothLocationStateProvider.init(app)
    }

    /**
     * The provider is reached statically and outlives a single test, so the listener is removed
     * after every test to keep it from hearing the next test's broadcasts.
     */
    @After
    fun tearDown() = LKBluetoothLocationStateProvider.unregister(listener)

    private fun bluetooth(state: Int) {
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        // Broadcast receivers run on the main looper, so it is drained before the test reads
        // events.
        ShadowLooper.idleMainLooper()
    }

    private fun gps(enabled: Boolean) {
        // The providers-changed broadcast carries no state, so the shadow's GPS setting is changed
        // before the broadcast is sent.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun registerHandsBothStatesAndBroadcastsReachTheListenerOnce() {
        LKBluetoothLocationStateProvider.register(listener)
        // A second register of the same listener must not repeat the initial states.
        LKBluetoothLocationStateProvider.register(listener)
        assertEquals(listOf("bt:false", "gps:false"), events)
        // TURNING_ON is not reported and only STATE_ON gives "bt:true"; the repeated ON and the
        // repeated GPS change add nothing.
        bluetooth(BluetoothAdapter.STATE_TURNING_ON)
        bluetooth(BluetoothAdapter.STATE_ON)
        bluetooth(BluetoothAdapter.STATE_ON)
        gps(true)
        gps(true)
        assertEquals(listOf("bt:false", "gps:false", "bt:true", "gps:true"), events)
    }

    @Test
    fun unregisterStopsTheCallbacks() {
        LKBluetoothLocationStateProvider.register(listener)
        LKBluetoothLocationStateProvider.unregister(listener)
        bluetooth(BluetoothAdapter.STATE_ON)
        gps(true)
        assertEquals(listOf("bt:false", "gps:false"), events)
    }
}
