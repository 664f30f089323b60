/*
 * Robolectric tests of the home screen as reached from the launcher. Each test instance starts its
 * own backend, and @After stops it and clears the Flutter caches. startHome launches the launcher
 * intent, waits for a started activity that targets HomeActivity, and launches that too. The tests
 * cover the privacy-policy dialog and the location request that follows its acceptance. They also
 * cover the member status bar, which shows the login name and opens the profile route, and the
 * periodic stay validation that checks a guest out once the backend drops the stay.
 */
package com.zalletra.home

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zalletra.R
import com.zalletra.app.launch
import com.zalletra.app.launcherIntent
import com.zalletra.app.startBackend
import com.zalletra.app.waitFor
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.flutterModule.dart
import com.zalletra.flutterModule.resetFlutter
import com.zalletra.membership.MembershipRepositoryInterface
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

/** The member's status bar and its profile click, the privacy policy dialog and the stay validation, as the home screen opened by the launcher runs them. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val backend = startBackend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val koin = StandAloneContext.getKoin().koinContext

    @After fun stop() { backend.stop(); resetFlutter() }

    /** Starts the app by its launcher intent and returns the home screen it opens (passing over a permission request's intent). */
    private fun startHome(): Activity = launch(launcherIntent()).let {
        // takeIf drops started activities for other components, so waitFor keeps polling until the
        // one for HomeActivity appears.
        launch(waitFor { shadowOf(it).nextStartedActivity?.takeIf { i -> i.component?.className == HomeActivity::class.java.name } })
    }

    @Test
    fun policyIsShownOnHomeUntilAcceptedThenLocationIsAsked() {
        val home = startHome()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Privacy policy", dialog.findViewById<TextView>(R.id.text_view).text.toString())
        dialog.findViewById<View>(R.id.button).performClick()
        assertFalse(dialog.isShowing)
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Once the permission is granted, a second startHome shows no new dialog: the latest
        // dialog is still the one already accepted.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        startHome()
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun signedInMemberHasTheStatusBarWhoseClickOpensTheProfile() {
        val home = startHome()
        // The status bar is the first child of the content view and stays GONE until a member logs
        // in.
        val bar = home.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals(View.GONE, bar.visibility)
        // Dart answers login with the names the bar then shows; visibility is awaited with waitFor
        // rather than asserted at once.
        dart("Membership/membership", "login") { it.success(mapOf("firstName" to "Ana", "lastName" to "Lima")) }
        val membership = koin.get<MembershipRepositoryInterface>()
        membership.login("ana@mail.com", "secret").blockingGet()
        waitFor { bar.takeIf { it.visibility == View.VISIBLE } }
        assertEquals("Ana Lima", bar.text.toString())
        bar.performClick()
        // The click starts FlutterActivity through the application and pushes the profile route
        // onto the cached engine.
        assertEquals(FlutterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(listOf("/membership/profile"), FlutterEngineCache.getInstance().get("flutter_engine")!!.navigationChannel.pushedRoutes)
        membership.clearAuthentication(false).blockingAwait()
        waitFor { bar.takeIf { it.visibility == View.GONE } }
    }

    @Test
    fun guestWhoseStayTheBackendDropsIsCheckedOutOnceHomeIsOpen() {
        // Pointing the check-in backend at the test's URL and setting a one-second validation
        // interval makes the periodic stay check run within the wait.
        backend.app.apps[1233]!!.getAsJsonObject("appConfiguration").apply {
            addProperty("backendNonius", backend.url)
            addProperty("additionalConfigs", """{"stay_validation_interval_seconds": "1"}""")
        }
        // The stay object is kept so that it can be removed from the backend after check-in; that
        // removal is what the validation notices, leading to the checkout and a new HomeActivity
        // start.
        val stay = backend.checkin.stays[0].asJsonObject.apply { addProperty("departure", LocalDate.now().toString()) }
        startHome()
        val nonius = koin.get<CheckinNoniusRepositoryInterface>()
        nonius.checkIn("R100", "Smith", "101").blockingGet().let { nonius.saveCheckin(it.stays!!.first(), it) }
        assertTrue(nonius.state.blockingFirst() is CheckinNoniusState.CheckedIn)
        backend.checkin.stays.remove(stay)
        val next = waitFor { shadowOf(app).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertTrue(nonius.state.blockingFirst() is CheckinNoniusState.NoCheckin)
    }
}
