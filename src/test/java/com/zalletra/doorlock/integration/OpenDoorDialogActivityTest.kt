/*
 * Opens OpenDoorDialogActivity for a guest whose lock is ready with each provider, then waits for
 * the success message. opened polls until message_tv shows open_door_success and calls
 * andMeanwhile on every poll, so the test keeps a lock in range until the dialog reaches it. The
 * loopKey test follows a wrong PIN, a retry and a check-out that closes the dialog. The last test
 * checks that destroying the dialog disposes its state subscription.
 */
package com.zalletra.doorlock.integration

import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.Reader
import com.legic.mobile.sdk.api.LegicMobileSdkManagerFactory
import com.legic.mobile.sdk.api.StandInLegicSdk
import com.zalletra.doorlock.assaabloy.AssaAbloySDKWrapper
import com.zalletra.doorlock.salto.SaltoSDKWrapper
import com.zalletra.doorlockassaabloy.integration.R
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The open-door screen opens a Ready lock of each provider through its stand-in (JWM: OpenDoorJwmTest). */
@RunWith(RobolectricTestRunner::class)
class OpenDoorDialogActivityTest : DoorLockTestBase() {
    private fun open() = Robolectric.buildActivity(OpenDoorDialogActivity::class.java).setup().get()

    private fun OpenDoorDialogActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun OpenDoorDialogActivity.opened(andMeanwhile: () -> Unit = {}) =
        waitFor { andMeanwhile(); text(R.id.message_tv) == getString(R.string.open_door_success) }

    @Test fun assaAbloyOpensTheReaderHeldAtThePhone() {
        // Unregistering first clears any endpoint that another test left on the shared SDK
        // instance.
        AssaAbloySDKWrapper(ApplicationProvider.getApplicationContext()).unregisterEndpoint().blockingAwait()
        MobileKeysApi.getInstance().mobileKeys.issued.apply { clear(); add("Room 101|7") }
        readyWith(DoorLockProviders.ASSA_ABLOY)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val dialog = open()
        // Before any reader is in range, the dialog asks the guest to hold the phone at the door.
        assertEquals(dialog.getString(R.string.open_door_hold), dialog.text(R.id.message_tv))
        // Reader 101 carries code 7, the code of the only issued key.
        dialog.opened { MobileKeysApi.getInstance().readerConnectionController.readersInRange(Reader("101", -30, 7)) }
    }

    @Test fun saltoOpensWithTheBackendsKey() {
        readyWith(DoorLockProviders.SALTO)
        val key = backend.doorLock.keys.values.single().json["credential_id"].asString
        // The lock accepts only a key equal to the credential_id that the backend assigned.
        open().opened { SaltoSDKWrapper.lockInRange { it == key } }
    }

    @Test fun dormakabaSetsUpThroughTheLegicSdkAndOpens() {
        val sdk = StandInLegicSdk().also { LegicMobileSdkManagerFactory.standIn = it }
        backend.doorLock.assignAfterMs = 0
        checkedInWith(DoorLockProviders.DORMAKABA, """, "dormakaba_auth": "7 tech@hotel.test secret", "dk_server_url": "https://dk.test"""")
        // setup waits for SDK callbacks that this thread sends below, so it runs on an io thread
        // instead of blocking here.
        Completable.fromAction { runBlocking { manager.setup() } }.subscribeOn(Schedulers.io()).subscribe()
        // The registration id appears once setup has reached registration, so the callbacks are
        // sent only after that.
        waitFor { sdk.registrationId != null }
        sdk.reportRegistrationStart(true)
        sdk.reportRegistrationFinished(true)
        sdk.deployFile(byteArrayOf(1, 2))
        sdk.reportSynchronize(true)
        waitFor { state() is DoorLockStatus.Ready }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The lock message is sent only after the dialog has activated the deployed file.
        open().opened { if (sdk.files[0].isActivated) sdk.lockMessage(byteArrayOf(0)) }
    }

    @Test fun loopKeyShowsThePinRetriesAfterAnErrorAndClosesWhenNoLongerReady() {
        backend.checkin.stays[0].asJsonObject["extended"].asJsonObject.apply {
            addProperty("dlk_access_code", "2468")
            addProperty("dlk_digital_key", "LK-0101")
        }
        // The lock holds a different PIN from the stay's access code, so the first attempt fails.
        backend.loopKey.locks["LK-0101"] = "1357"
        readyWith(DoorLockProviders.LOOPKEY)
        val dialog = open()
        // The PIN shown is the stay's dlk_access_code.
        assertEquals(dialog.getString(R.string.open_door_pin, "2468"), dialog.text(R.id.pin_tv))
        waitFor { dialog.text(R.id.message_tv) == "Wrong PIN" }
        backend.loopKey.locks["LK-0101"] = "2468"
        // The lock now expects 2468, so the retry succeeds.
        dialog.findViewById<View>(R.id.retry_btn).performClick()
        dialog.opened()
        assertEquals(listOf("LK-0101"), backend.loopKey.unlocked)
        nonius.checkOut().blockingAwait()
        // Checking out means the lock is no longer ready, which closes the dialog.
        waitFor { dialog.isFinishing }
    }

    @Test fun destroyingTheDialogEndsItsStateSubscription() {
        readyWith(DoorLockProviders.SALTO)
        val dialog = Robolectric.buildActivity(OpenDoorDialogActivity::class.java).setup().destroy().get()
        // destroy runs before get, so the subscription must already be disposed.
        assertTrue(dialog.checkStateSubscription.isDisposed)
    }
}
