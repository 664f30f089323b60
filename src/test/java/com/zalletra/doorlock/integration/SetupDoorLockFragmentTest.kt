/*
 * Robolectric tests that drive the door-lock setup fragment inside a bare AppCompatActivity. They
 * rely on DoorLockTestBase for the backend, the check-in helpers, state() and waitFor. Each test
 * first puts the guest in a known check-in state and builds the host with the fragment attached.
 * It then clicks the left button and waits for the title or subtitle to change as the setup runs
 * against the backend. The last test checks that once the fragment is detached, its old view no
 * longer reacts to the view model's uiState.
 */
package com.zalletra.doorlock.integration

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.test.core.app.ApplicationProvider
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.zalletra.doorlock.assaabloy.AssaAbloySDKWrapper
import com.zalletra.doorlockassaabloy.integration.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The door-lock setup screen from the intro to done or an error. */
@RunWith(RobolectricTestRunner::class)
class SetupDoorLockFragmentTest : DoorLockTestBase() {
    /**
     * commitNow attaches the fragment synchronously, and idling the main looper runs any work its
     * first states queued, so the intro title is already on screen when host() returns.
     */
    private fun host(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().apply {
        supportFragmentManager.beginTransaction().add(android.R.id.content, SetupDoorLockFragment()).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun introThenSetupThroughTheStandInsEndsDone() {
        // The endpoint is unregistered and awaited first so setup starts with none, and one issued
        // key is queued so the flow has a key to find; the guest must be NotSetup before the
        // click.
        AssaAbloySDKWrapper(ApplicationProvider.getApplicationContext()).unregisterEndpoint().blockingAwait()
        MobileKeysApi.getInstance().mobileKeys.issued.apply { clear(); add("Room 101|7") }
        assertTrue(checkedInWith(DoorLockProviders.ASSA_ABLOY) is DoorLockStatus.NotSetup)
        val host = host()
        assertEquals(host.getString(R.string.doorlock_intro_title), host.text(R.id.title_tv))
        host.findViewById<Button>(R.id.left_btn).performClick()
        waitFor { host.text(R.id.title_tv) == host.getString(R.string.doorlock_done_title) }
        assertTrue(state() is DoorLockStatus.Ready)
        // single() fails unless exactly one setup request reached the backend, and that request's
        // JSON must carry invitation_id.
        assertNotNull(backend.doorLock.setups.values.single().json["invitation_id"])
    }

    @Test fun aFailingBackendShowsItsErrorAndCancelFinishesTheHost() {
        // Changing the stay's departure makes the backend refuse the setup, and the fragment shows
        // the backend's error code as the subtitle unchanged.
        backend.checkin.stays[0].asJsonObject.addProperty("departure", "2026-12-14")
        checkedInWith(DoorLockProviders.SALTO)
        val host = host()
        host.findViewById<Button>(R.id.left_btn).performClick()
        waitFor { host.text(R.id.subtitle_tv) == "invalid_dates" }
        assertEquals(host.getString(R.string.doorlock_error_title), host.text(R.id.title_tv))
        host.findViewById<Button>(R.id.cancel_btn).performClick()
        assertTrue(host.isFinishing)
    }

    @Test fun aDestroyedViewNoLongerFollowsTheStates() {
        checkedInWith(DoorLockProviders.SALTO)
        val host = host()
        val fragment = host.supportFragmentManager.fragments.single()
        val title = fragment.requireView().findViewById<TextView>(R.id.title_tv)
        // detach destroys the fragment's view but keeps the fragment, so its view model is still
        // reachable and the old title TextView can be checked after Done is pushed.
        host.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        ViewModelProviders.of(fragment).get(SetupDoorLockFragmentViewModel::class.java).uiState.onNext(SetupUiState.Done)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(host.getString(R.string.doorlock_intro_title), title.text.toString())
    }
}
