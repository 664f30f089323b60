/*
 * Opens table links through DeeplinkHandler and checks where each one leads. A known code stores
 * the table number and restarts the app at the splash screen under the matching app id, while a
 * bad link ends the process. ExitCatchingRunner, with DeeplinkHandler in instrumentedPackages,
 * turns its System.exit calls into SecurityExceptions carrying "System.exit(status)".
 */
package com.zalletra.app

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.zalletra.Pin
import com.zalletra.common.objects.AppStorage
import io.reactivex.exceptions.CompositeException
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(ExitCatchingRunner::class)
@Config(instrumentedPackages = ["com.zalletra.app.DeeplinkHandler"])
class DeeplinkHandlerTest {
    private val app = ApplicationProvider.getApplicationContext<BaseApp>()
    private val backend = startBackend()
    private var exit: String? = null

    /**
     * An exit inside an Rx chain reaches the global error handler instead of the test, so the
     * handler records it in exit for open() to return.
     */
    @Before fun setUp() = RxJavaPlugins.setErrorHandler { exit = exitOf(it) }

    @After fun tearDown() {
        backend.stop()
        RxJavaPlugins.reset()
    }

    /**
     * Walks causes and composite members to find the exit message; gives null when there is none.
     */
    private fun exitOf(t: Throwable?): String? = when (t) {
        null -> null
        is SecurityException -> t.message
        is CompositeException -> t.exceptions.firstNotNullOfOrNull { exitOf(it) }
        else -> exitOf(t.cause)
    }

    private fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://dine.latebirds.example/t/$code"))

    /** Opens the link; gives the intent the handler started, or the System.exit it called. */
    private fun open(code: String): Any {
        // An exit raised while the activity is being created surfaces here, wrapped in a
        // RuntimeException.
        val activity = try { Robolectric.buildActivity(DeeplinkHandler::class.java, link(code)).create().get() } catch (e: RuntimeException) { return exitOf(e)!! }
        // Either the started intent or the recorded exit ends the wait.
        return waitFor { shadowOf(activity).nextStartedActivity ?: exit }
    }

    private fun storage() = AppStorage.getInstance(app)

    @Test fun singleMemberLinkStoresTheTableAndSwitchesToTheMembersApp() {
        // The manifest must route such links to DeeplinkHandler.
        assertEquals(DeeplinkHandler::class.java.name, app.packageManager.resolveActivity(link("MIR12"), 0)!!.activityInfo.name)
        val started = open("MIR12") as Intent
        assertEquals(SplashScreen::class.java.name, started.component!!.className)
        // CLEAR_TASK makes the splash screen start in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // "MIR12" stores table "12" under entity 41 and sets app id 1233.
        assertEquals("12", storage().get("TABLE_NUMBER", 41))
        assertEquals(1233L, Pin.appId())
    }

    @Test fun groupMemberLinkStoresTheChosenEntityAndSwitchesToTheGroupsApp() {
        assertEquals(SplashScreen::class.java.name, (open("SOL07") as Intent).component!!.className)
        // "SOL07" stores "7", without the leading zero, under entity 52, records 1240 as the
        // chosen entity, and sets app id 1200.
        assertEquals("7", storage().get("TABLE_NUMBER", 52))
        assertEquals(1240, storage().get("deeplinkChosenEntity"))
        assertEquals(1200L, Pin.appId())
    }

    @Test fun invalidLinkUnknownCodeOrPayloadWithoutTableEndTheProcess() {
        for (code in listOf("no-code!", "NOSUCH", "MIRBAR")) {
            // exit keeps its value across loop rounds, so it is cleared before each link.
            exit = null
            assertEquals(code, "System.exit(1)", open(code))
        }
    }
}
