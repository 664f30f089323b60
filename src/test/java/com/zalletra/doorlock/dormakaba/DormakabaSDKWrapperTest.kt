/*
 * Runs DormakabaSDKWrapper with StandInLegicSdk installed in LegicMobileSdkManagerFactory, so the
 * test fires each SDK callback by hand. enabledStateMachine passes through registration start,
 * registration finished, file deployment and synchronisation. It completes when all of them
 * succeed and fails on the first phase that fails. Once the key is ready, activating the card and
 * passing lock messages drive keyActivationStatusSubject and lockStatusSubject, and unregistering
 * returns the SDK status to NOT_STARTED.
 */
package com.zalletra.doorlock.dormakaba

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.legic.mobile.sdk.api.LegicMobileSdkManagerFactory
import com.legic.mobile.sdk.api.StandInLegicSdk
import com.zalletra.app.startBackend
import com.zalletra.doorlock.backend.BackendApiClient
import com.zalletra.doorlock.backend.BackendConfig
import com.zalletra.doorlock.backend.BackendStore
import com.zalletra.doorlock.dormakaba.DormakabaUtils.KeyActivationStatus
import com.zalletra.doorlock.dormakaba.DormakabaUtils.LockStatus
import com.zalletra.doorlock.dormakaba.DormakabaUtils.SDKStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.OffsetDateTime

/** The Dormakaba wrapper's state machine and lock messages, the LEGIC SDK stand-in playing backend and lock. */
@RunWith(RobolectricTestRunner::class)
class DormakabaSDKWrapperTest {
    /**
     * Property initialisers run in order, so this SDK is in the factory before the wrapper below
     * is constructed.
     */
    private val sdk = StandInLegicSdk().also { LegicMobileSdkManagerFactory.standIn = it }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val wrapper = DormakabaSDKWrapper(
        context, DormakabaRegistrationConfigs("https://dk.test", true, 7, "tech@hotel.test", "secret"),
        BackendStore(context).apply { setupId = 31; keyId = 5 }
    ).apply {
        val now = OffsetDateTime.now()
        // A stay of two days from now in room 101, on device-1.
        guestConfig = DormakababaGuestConfig(now, now.plusDays(2), "101", "device-1", "R-55", null, "Ana Lima")
    }

    /**
     * Subscribing starts the machine, and idling the main looper runs the work it posts there.
     */
    private fun start() = wrapper.enabledStateMachine.test().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun walksToReadyAsTheSdkReportsThenOpensAndUnregisters() {
        val machine = start()
        // The registration id joins the config's 7 with the guest's device-1.
        assertEquals("7-device-1", sdk.registrationId)
        sdk.reportRegistrationStart(true)
        // The token handed over at registration is the stored setupId 31.
        assertEquals("31", sdk.token)
        sdk.reportRegistrationFinished(true)
        sdk.deployFile(byteArrayOf(1, 2))
        sdk.reportSynchronize(true)
        machine.assertComplete()
        assertTrue(wrapper.isMobileKeyReady.blockingGet())

        // Bluetooth must be on for the card activation below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        wrapper.activateCardDorkomaba()
        assertEquals(KeyActivationStatus.ACTIVATED, wrapper.keyActivationStatusSubject.value)
        assertTrue(sdk.files[0].isActivated)
        // Each lock message from the SDK replaces the value of lockStatusSubject.
        sdk.lockMessage(byteArrayOf(0))
        assertEquals(LockStatus.UNLOCKED, wrapper.lockStatusSubject.value)
        sdk.lockMessage(byteArrayOf(3))
        assertEquals(LockStatus.REJECTED, wrapper.lockStatusSubject.value)

        wrapper.unregisterDormakabaLock().test().assertComplete()
        assertEquals(SDKStatus.NOT_STARTED, wrapper.sDKStatusSubject.value)
    }

    @Test fun aFailedPhaseEndsTheMachineWithAnError() {
        val machine = start()
        sdk.reportRegistrationStart(false)
        // A failed registration start ends the machine with an error that names Phase1.
        machine.assertError { it.message == "Phase1 Registration Failed" }
    }

    @Test fun aStoredKeyGivesItsCredentialIdAndAboutNeedsNoManager() {
        // about is called on a fresh DormakabaUtils, with no SDK manager started.
        DormakabaUtils().about()
        val backend = startBackend()
        try {
            val client = BackendApiClient(BackendConfig(backend.url, "miramar"))
            val store = BackendStore(context).apply { keyId = client.createKey(wrapper.guestConfig!!).blockingGet().id }
            // The returned id must equal the credential_id that the backend holds for the stored
            // keyId.
            val credentialId = wrapper.getCredentialId(client, wrapper.guestConfig!!, store).blockingGet()
            assertEquals(backend.doorLock.keys[store.keyId]!!.json["credential_id"].asString, credentialId)
        } finally {
            // The backend is stopped in finally, so a failed assertion does not leave it running.
            backend.stop()
        }
    }
}
