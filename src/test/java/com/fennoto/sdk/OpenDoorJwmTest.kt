/*
 * Runs a whole door opening from the open-door dialog through JwmSdkActivity. The backend from
 * DoorLockTestBase supplies the stay and the lock key, the JWM provider is made ready, and
 * JwmSdkActivityTest.Lock answers on the Bluetooth side. The test ends by checking that the key
 * the lock received is the backend's short key.
 */
package com.fennoto.sdk

import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zalletra.doorlock.integration.DoorLockProviders
import com.zalletra.doorlock.integration.DoorLockTestBase
import com.zalletra.doorlock.integration.OpenDoorDialogActivity
import com.zalletra.doorlockassaabloy.integration.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.threeten.bp.LocalDate

/** JWM: the open-door screen opens through JwmSdkActivity with the backend's key, the test playing the lock. */
@RunWith(RobolectricTestRunner::class)
class OpenDoorJwmTest : DoorLockTestBase() {
    @Test fun jwmOpensThroughJwmSdkActivityWithTheBackendsKey() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        // Only BLE is enabled, so the SDK opens by Bluetooth and not by NFC.
        DeviceFeatures.featureMask = DeviceFeatures.FLAG_BLE
        // Clears the SDK's static request time so that a request from an earlier test cannot get
        // this one refused as too fast.
        ReflectionHelpers.setStaticField(AsciiDecoder::class.java, "lastTime", 0L)
        // The departure is set three days after today, so the stay's dates do not depend on when
        // the test runs.
        backend.checkin.stays[0].asJsonObject.addProperty("departure", LocalDate.now().plusDays(3).toString())
        readyWith(DoorLockProviders.JWM)

        val lock = JwmSdkActivityTest.Lock()
        // The same success frame as frame(3) in JwmSdkActivityTest: status 3 in byte 12 and bytes
        // 29 to 31 set.
        lock.keyReply = "DZF_L:".toByteArray().copyOf(40).apply { this[12] = 3; this[29] = 0x1A; this[30] = 0x12; this[31] = 0x34 }
        val dialog = Robolectric.buildActivity(OpenDoorDialogActivity::class.java).setup().get()
        val device = adapter.getRemoteDevice(JwmSdkActivityTest.ADDR)
        shadowOf(device).setName("DZF_0101")
        shadowOf(device).setGattConnectionInterceptor(lock::attach)
        // The dialog starts scanning on its own, so the test waits for the scan callback before it
        // delivers the device.
        waitFor { shadowOf(adapter).singleLeScanCallback != null }
        shadowOf(adapter).singleLeScanCallback.onLeScan(device, -60, ByteArray(0))
        // Success is read from the dialog's message text matching its success string.
        waitFor { dialog.findViewById<TextView>(R.id.message_tv).text == dialog.getString(R.string.open_door_success) }
        val shortKey = backend.doorLock.keys.values.single().json["extended"].asJsonObject["short_key_data_hex"].asString
        // Hex characters 10 to 50 are bytes 5 to 24 of the first key packet, the 20 bytes that
        // follow the header.
        assertEquals(shortKey, AsciiDecoder.bytesToHex(lock.keyWrites[0]).substring(10, 50))
    }
}
