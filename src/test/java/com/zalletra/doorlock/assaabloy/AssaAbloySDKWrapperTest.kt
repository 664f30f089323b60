/*
 * Drives AssaAbloySDKWrapper against MobileKeysApi.getInstance(), from endpoint setup through key
 * refresh to Bluetooth scans. The SDK instance is shared between tests, so each test resets the
 * endpoint or the issued keys it relies on. An issued key is a label and a lock code separated by
 * a bar, and the wrapper scans only for the codes it could read. A scan's result depends on which
 * reader in range is strongest and whether that reader's code belongs to the key.
 */
package com.zalletra.doorlock.assaabloy

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.Reader
import com.zalletra.doorlock.assaabloy.AssaAbloySDKWrapper.KeyStatus
import com.zalletra.doorlock.assaabloy.AssaAbloySDKWrapper.LockStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Assa Abloy keys through the SDK stand-in, from endpoint setup to a door scan. */
@RunWith(RobolectricTestRunner::class)
class AssaAbloySDKWrapperTest {
    @Test fun endpointKeysAndScansToUnlockedOrRejected() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val wrapper = AssaAbloySDKWrapper(context)
        val sdk = MobileKeysApi.getInstance()
        // Clears any endpoint and keys that earlier tests left on the shared SDK instance.
        wrapper.unregisterEndpoint().blockingAwait()
        sdk.mobileKeys.issued.clear()
        assertEquals(KeyStatus.NONE, wrapper.checkMobileKeyStatus())
        assertTrue(wrapper.endpointSetup("INV-1").blockingGet())
        // The endpoint is set up but no key has been issued yet, so the status is still NONE.
        assertEquals(KeyStatus.NONE, wrapper.checkMobileKeyStatus())
        sdk.mobileKeys.issued += "Room 101|7"
        // Refreshing the endpoint picks up the issued key, which makes the key READY.
        assertTrue(wrapper.updateEndpointAndCheckIfReady().blockingGet())
        assertEquals(KeyStatus.READY, wrapper.keyStatus.value)

        // Bluetooth is off: the scan turns it on and starts once the adapter says it is on.
        val unlocked = wrapper.scan.test()
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        // Idling the main looper delivers the broadcast before any readers appear.
        shadowOf(Looper.getMainLooper()).idle()
        sdk.readerConnectionController.readersInRange(Reader("101", -60, 7), Reader("102", -80, 9))
        // Reader 101 at -60 is stronger than 102 at -80 and carries code 7, the key's code, so the
        // lock reports Unlocked.
        unlocked.assertValue(LockStatus.Unlocked)

        val rejected = wrapper.scan.test()
        sdk.readerConnectionController.readersInRange(Reader("101", -90, 7), Reader("102", -50, 9))
        // Now 102 at -50 is the strongest, and its code 9 is not the key's, so the result is
        // Rejected even though 101 is in range.
        rejected.assertValue(LockStatus.Rejected)
        // The scan is stopped once it has given a result.
        assertTrue(!sdk.readerConnectionController.isScanning)
    }

    @Test fun aFailedStartupIsTriedAgainAndAKeyWithoutACodeIsSkipped() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val sdk = MobileKeysApi.getInstance()
        val startups = sdk.mobileKeys.startups
        // Clearing the flag makes the next construction run SDK startup again.
        AssaAbloySDKWrapper.hasBeenInitialized = false
        sdk.mobileKeys.startupError = MobileKeysException("No network")
        AssaAbloySDKWrapper(context)
        sdk.mobileKeys.startupError = null
        val wrapper = AssaAbloySDKWrapper(context)
        // The count rises by exactly one, so the construction after the failed startup tried again
        // and succeeded.
        assertEquals(startups + 1, sdk.mobileKeys.startups)

        assertTrue(wrapper.endpointSetup("INV-2").blockingGet())
        sdk.mobileKeys.issued.apply { clear(); add("Spa|pool"); add("Room 101|7") }
        assertTrue(wrapper.updateEndpointAndCheckIfReady().blockingGet())
        // pool is not a number, so the Spa key adds no code, and only 7 from Room 101 is scanned
        // for.
        assertEquals(listOf(7), sdk.readerConnectionController.scanConfiguration.lockServiceCodes)
    }
}
