package com.zalletra.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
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
import standin.StandInBackend

@RunWith(ExitCatchingRunner::class)
@Config(application = BaseApp::class, instrumentedPackages = ["com.zalletra.app.DeeplinkHandler"])
class DeeplinkHandlerTest {
    private val app = ApplicationProvider.getApplicationContext<BaseApp>()
    private val backend = StandInBackend().start()
    private var exit: String? = null

    @Before fun setUp() {
        System.setProperty(AppBuild.SERVER_SETTING, backend.url)
        RxJavaPlugins.setErrorHandler { exit = exitOf(it) }
    }

    @After fun tearDown() {
        backend.stop()
        RxJavaPlugins.reset()
    }

    private fun exitOf(t: Throwable?): String? = when (t) {
        null -> null
        is SecurityException -> t.message
        is CompositeException -> t.exceptions.firstNotNullOfOrNull { exitOf(it) }
        else -> exitOf(t.cause)
    }

    private fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://dine.latebirds.example/t/$code"))

    /** Opens the link; returns the intent the handler started once the backend answered (null when it exited). */
    private fun open(code: String): Intent? {
        val activity = try { Robolectric.buildActivity(DeeplinkHandler::class.java, link(code)).create().get() } catch (e: RuntimeException) { exit = exitOf(e); return null }
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            if (exit != null) return null
            Thread.sleep(10)
        }
        return null
    }

    private fun storage() = AppStorage.getInstance(app)

    @Test fun singleMemberLinkStoresTheTableAndSwitchesToTheMembersApp() {
        assertEquals(DeeplinkHandler::class.java.name, app.packageManager.resolveActivity(link("MIR12"), 0)!!.activityInfo.name)
        val started = open("MIR12")!!
        assertEquals(SplashScreen::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertEquals("12", storage().get("TABLE_NUMBER", 41))
        assertEquals(1233L, Pin.appId())
    }

    @Test fun groupMemberLinkStoresTheChosenEntityAndSwitchesToTheGroupsApp() {
        open("SOL07")!!
        assertEquals("7", storage().get("TABLE_NUMBER", 52))
        assertEquals(1240, storage().get("deeplinkChosenEntity"))
        assertEquals(1200L, Pin.appId())
    }

    @Test fun invalidLinkUnknownCodeOrPayloadWithoutTableEndTheProcess() {
        for (code in listOf("no-code!", "NOSUCH", "MIRBAR")) {
            exit = null
            assertEquals(null, open(code))
            assertEquals(code, "System.exit(1)", exit)
        }
    }
}
