/*
 * Robolectric tests of PhoneActivity, with the test playing the PBX through the SDK phone from
 * VoipManager and the Dart side of VoipChannel/voip. setUp locks the keyguard, records each method
 * the app sends to Dart, and adds a voice configuration to the backend. It then loads the entity
 * through the launcher and reports a connected Wi-Fi network. open grants the permissions unless
 * told not to and builds the activity with the PhoneType and PhoneFromPush extras. The tests
 * follow registration, calls, pushed call actions, audio settings and failures through the routes
 * pushed and the messages sent.
 */
package com.zalletra.voip

import android.Manifest.permission.*
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.zalletra.app.SplashScreen
import com.zalletra.app.launch
import com.zalletra.app.launcherIntent
import com.zalletra.app.startBackend
import com.zalletra.app.waitFor
import com.zalletra.flutterModule.callApp
import com.zalletra.flutterModule.resetFlutter
import com.zalletra.flutterModule.runningEngine
import com.zalletra.home.HomeActivity
import io.flutter.embedding.engine.dart.DartSide
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/** The phone screen, with the test playing the PBX (through the SDK stand-in) and the Flutter side. */
@RunWith(RobolectricTestRunner::class)
class PhoneActivityTest : KoinComponent {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Properties initialise in order, so the engine is cached before the backend starts and before
     * setUp runs.
     */
    private val engine = runningEngine()
    private val dart = ArrayList<Pair<String, Any?>>()
    /**
     * lazy, so the phone is fetched from VoipManager only on first use, after setUp has loaded the
     * entity.
     */
    private val phone by lazy { get<VoipManager>().getAbtoPhone() }
    private val routes get() = engine.navigationChannel.pushedRoutes
    private val perms = arrayOf(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, USE_SIP, ACCESS_FINE_LOCATION)
    private val backend = startBackend()
    private val appConfig get() = backend.app.apps[1233]!!.getAsJsonObject("appConfiguration")

    /** The launcher loads the entity configuration, and with it the PBX account, from the stand-in backend, then opens home. */
    private fun loadEntity() = launch(launcherIntent()).let {
        waitFor { shadowOf(it).nextStartedActivity?.takeIf { i -> i.component?.className == HomeActivity::class.java.name } }
    }

    @Before fun setUp() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Every message on this channel is logged as its method paired with its arguments and
        // answered with success(null); sent returns the arguments of the latest message with a
        // given method.
        DartSide.handlers["VoipChannel/voip"] = MethodChannel.MethodCallHandler { c, r -> dart += c.method to c.arguments; r.success(null) }
        appConfig.add("voiceConfiguration", JsonParser.parseString("""{"ipPBX":"pbx.hotel","password":"pw","extension":"101"}"""))
        loadEntity()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    @After fun tearDown() { backend.stop(); resetFlutter() }

    private fun open(type: String?, grant: Boolean = true, push: Boolean = false): PhoneActivity {
        if (grant) shadowOf(app).grantPermissions(*perms)
        return Robolectric.buildActivity(PhoneActivity::class.java, Intent(app, PhoneActivity::class.java)
                .putExtra("PhoneType", type).putExtra("PhoneFromPush", push)).setup().get()
    }

    /**
     * Registering and answering 200 before the activity opens lets these tests skip the
     * registration flow.
     */
    private fun registered() = phone.run { register("pbx.hotel", "101", "pw"); answerRegistration(200, "OK") }

    private var answer: Any? = null
    private fun flutter(method: String, args: Any? = null) { answer = engine.callApp("VoipChannel/voip", method, args) }

    private fun sent(method: String) = dart.last { it.first == method }.second.toString()

    private fun callLog() = sent("callLog")

    private fun splashStarted(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        // any() pulls started activities one by one until it finds the splash screen or the queue
        // yields null.
        return generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == SplashScreen::class.java.name }
    }

    @Test fun registersOpensKeyPadCallsAndHangsUp() {
        val activity = open("KeyPad", grant = false)
        // All permissions come back granted (0 for each), and only then does the activity register
        // and route to /voip/registering.
        activity.onRequestPermissionsResult(124, perms, IntArray(perms.size))
        assertEquals("/voip/registering", routes.last())
        assertEquals(listOf("pbx.hotel", "101", "pw"), listOf(phone.domain, phone.user, phone.password))
        phone.answerRegistration(200, "OK")
        assertEquals("/voip", routes.last())
        assertEquals("Idle", sent("voipStatus"))

        // Dialing 201 creates one SDK call and tells Dart through newCall, callState and callLog
        // before routing to /voip/call; hanging up routes to /exit, starts the splash screen and
        // logs the call as inactive.
        flutter("call", "201")
        assertEquals("201", phone.activeCalls.single().remoteContact)
        assertTrue(sent("newCall").contains("\"caller\":\"201\""))
        assertEquals("Dialing", sent("callState"))
        assertTrue(callLog().contains("\"number\":\"201\""))
        assertEquals("/voip/call", routes.last())

        flutter("hangUp")
        assertTrue(phone.activeCalls.isEmpty())
        assertEquals("/exit", routes.last())
        assertTrue(splashStarted())
        assertTrue(callLog().contains("\"active\":false"))
    }

    @Test fun incomingCallsArePickedUpOrRejected() {
        registered()
        open(null)
        // This caller reaches Dart with Label_wdaa_reception in newCall, and the app routes to the
        // incoming screen.
        val id = phone.incomingCall("\"Desk\" <sip:9@pbx.hotel>")
        assertEquals("/voip/incoming", routes.last())
        assertTrue(sent("newCall").contains("Label_wdaa_reception"))
        flutter("pickUpCall")
        assertTrue(phone.activeCalls.single().connected)
        assertEquals("Connected", sent("callState"))
        assertEquals("/voip/call", routes.last())
        assertTrue(callLog().contains("\"pickedUp\":true"))
        phone.remoteHangUp(id)
        assertTrue(splashStarted())

        open(null)
        phone.incomingCall("202")
        flutter("rejectCall")
        assertTrue(phone.activeCalls.isEmpty())
        assertEquals("/exit", routes.last())
        // The rejected call is the second call of the test, hence callId 2 in its log entry.
        assertTrue(callLog().contains("\"number\":\"202\",\"callId\":2,\"active\":false"))

        // Declined or hung up before its id arrives: the call stays rejected when it comes.
        open("CallDeclined")
        phone.incomingCall("203")
        assertTrue(phone.activeCalls.isEmpty())
        assertEquals("/exit", routes.last())
        open(null)
        flutter("hangUp")
        phone.incomingCall("204")
        assertTrue(phone.activeCalls.isEmpty())
    }

    @Test fun callAcceptedFromPushEndsAfter30sOnlyIfItNeverCame() {
        registered()
        open("CallAccepted", push = true)
        // If no call arrives, the accepted push gives up after 30 seconds, routing to /exit and
        // starting the splash screen; when the call arrives in time, it is connected and the same
        // wait leaves the call route in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("/exit", routes.lastOrNull())
        assertTrue(splashStarted())

        open("CallAccepted", push = true)
        phone.incomingCall("205")
        assertTrue(phone.activeCalls.single().connected)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("/voip/call", routes.last())
        assertFalse(splashStarted())
    }

    @Test fun muteSpeakersAndDoNotDisturbReachTheSdk() {
        registered()
        open(null)
        flutter("mute", mapOf("isMuted" to true))
        flutter("speakers", true)
        assertTrue(phone.microphoneMute && phone.speakerphoneOn)
        flutter("setDoNotDisturbOption", true)
        val dnd = phone.activeCalls.single()
        // Do-not-disturb dials *78 through the SDK and drops the speaker level to 0, and
        // getDoNotDisturbOption then answers true.
        assertEquals("*78", dnd.remoteContact)
        assertEquals(0f, phone.speakerLevel)
        flutter("getDoNotDisturbOption")
        assertEquals(true, answer)
        phone.remoteHangUp(dnd.callId)
        // When that call ends, no route is pushed and no callLog is sent, and the next incoming
        // call restores the speaker level to 1.
        assertTrue(routes.isEmpty())
        assertFalse(dart.any { it.first == "callLog" })
        phone.incomingCall("206")
        assertEquals(1f, phone.speakerLevel)
    }

    @Test fun registrationFailsOrCannotStart() {
        open("KeyPad")
        phone.answerRegistration(401, "Unauthorized")
        // A 401 registration answer reaches Dart as an error status, while the screen stays on the
        // registering route.
        assertTrue(sent("registrationState").contains("\"status\":\"error\""))
        assertEquals("/voip/registering", routes.last())

        // Without a voice configuration the reloaded entity has no extension, so the activity
        // finishes at once and reports NoExtension.
        appConfig.remove("voiceConfiguration")
        loadEntity()
        assertTrue(open(null).isFinishing)
        assertTrue(sent("registrationState").contains("NoExtension"))

        val denied = open(null, grant = false)
        // A denied record-audio permission (-1) also makes the activity finish.
        denied.onRequestPermissionsResult(124, arrayOf(RECORD_AUDIO), intArrayOf(-1))
        assertTrue(denied.isFinishing)
    }
}
