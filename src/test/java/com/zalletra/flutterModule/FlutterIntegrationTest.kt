package com.zalletra.flutterModule

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.zalletra.checkinnonius.CheckinNoniusDialogActivity
import com.zalletra.guestassistant.user.User
import com.zalletra.guestassistant.user.UserRepositoryInterface
import com.zalletra.home.ShortcutHelperFlutterIntegrationInject
import com.zalletra.membership.MembershipAuthenticationResponse
import com.zalletra.membership.MembershipProfile
import com.zalletra.membership.MembershipRepositoryInterface
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartSide
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Answers [method] on [channel] of the Dart side with [answer], recording the calls' arguments. */
fun dart(channel: String, method: String, calls: MutableList<Any?> = ArrayList(), answer: (MethodChannel.Result) -> Unit = { it.success(null) }) =
    calls.also {
        DartSide.handlers[channel] = MethodChannel.MethodCallHandler { call, result ->
            if (call.method == method) { calls += call.arguments; answer(result) } else result.notImplemented()
        }
    }

/** Calls the app's handler of [channel] as the Dart side, returning what it answered. */
fun FlutterEngine.callApp(channel: String, method: String, args: Any? = null): Any? {
    var answer: Any? = null
    dartExecutor.binaryMessenger.callApp(channel, method, args, object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    })
    return answer
}

@RunWith(RobolectricTestRunner::class)
class FlutterIntegrationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val koin = StandAloneContext.getKoin().koinContext
    private val integration = koin.get<FlutterIntegrationInterface>() as FlutterIntegration
    private val membership = koin.get<MembershipRepositoryInterface>()
    private val engine get() = FlutterEngineCache.getInstance().get("flutter_engine")!!

    @After
    fun tearDown() {
        FlutterEngineCache.getInstance().clear()
        DartSide.handlers.clear()
    }

    private fun start() {
        integration.startEngine().subscribe()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun authenticated() = membership.isAuthenticated.blockingFirst()

    @Test
    fun configEngineStartsOneEngineAndSendsTheConfigurationJson() {
        val configs = dart("AppConfigChannel/config", "config")
        val config = AppConfigurationToFlutter(7, null, "tenant", "en", "Europe/Lisbon", "Hotel", "tok", 3L, null, "server",
            "1,2,3", "4,5,6", "7,8,9", "0,0,0", "7,8,9", "4,5,6", null)
        integration.configEngine(config).subscribe()
        shadowOf(Looper.getMainLooper()).idle()
        val first = engine
        integration.configEngine(config.copy(language = "pt")).subscribe()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(first, engine)
        assertEquals("/configuration", engine.navigationChannel.initialRoute)
        assertEquals(2, configs.size)
        assertTrue(configs[0].toString(), (configs[0] as String).contains("\"entityId\":7,\"tenantId\":\"tenant\",\"language\":\"en\",\"timezone\":\"Europe/Lisbon\""))
        assertTrue((configs[1] as String).contains("\"language\":\"pt\""))
    }

    @Test
    fun flutterRouteIntentPushesTheRouteAndTargetsTheCachedEngine() {
        start()
        val intent = integration.flutterRouteIntent("/menu")
        assertEquals(listOf("/menu"), engine.navigationChannel.pushedRoutes)
        assertEquals(FlutterActivity::class.java.name, intent.component!!.className)
        assertEquals("flutter_engine", intent.getStringExtra("cached_engine_id"))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun dartSideGetsTheUserAndDrivesTheMembership() {
        koin.get<UserRepositoryInterface>().register(User(isUser = true, name = "Ana", accessToken = "token-1")).blockingAwait()
        start()
        assertEquals("token-1", engine.callApp("GetUserChanel/getUser", "getUser"))
        assertEquals("Success", engine.callApp("Membership/membership", "loginFromRegister", mapOf("firstName" to "Ana", "lastName" to "Lima")))
        assertEquals("Ana Lima", membership.membershipStatusBarObservable.blockingFirst().item!!.name)
        engine.callApp("Membership/membership", "signOut")
        assertFalse(authenticated())
        assertEquals(null, membership.membershipStatusBarObservable.blockingFirst().item)
    }

    @Test
    fun aFalseTokenValidateClearsTheAuthentication() {
        membership.updateMembershipStatusBar(MembershipAuthenticationResponse(MembershipProfile("Ana", "Lima"), null))
        dart("Membership/membership", "tokenValidate") { it.success(true) }
        start()
        assertTrue(authenticated())
        FlutterEngineCache.getInstance().clear()
        dart("Membership/membership", "tokenValidate") { it.success(false) }
        start()
        assertFalse(authenticated())
    }

    @Test
    fun roomControlShortcutOpensTheCheckinDialogWithoutAStayAndTheRouteWithOne() {
        start()
        assertEquals(null, integration.shortcutObservable.blockingFirst().item)
        integration.setShortcutEnabled(true)
        val shortcut = integration.shortcutObservable.blockingFirst().item!!
        shortcut.action(View(app))
        val dialog = shadowOf(app).nextStartedActivity
        assertEquals(CheckinNoniusDialogActivity::class.java.name, dialog.component!!.className)
        koin.get<UserRepositoryInterface>().register(User(isUser = true, name = "Ana", isPreCheckinValidated = true)).blockingAwait()
        shortcut.action(View(app))
        assertEquals(FlutterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(listOf("/domotic", "/domotic"), engine.navigationChannel.pushedRoutes)
    }

    @Test
    fun shortcutHelperInjectResolvesTheBoundIntegration() {
        val inject = ShortcutHelperFlutterIntegrationInject(object : KoinComponent {}, "", null, emptyParameterDefinition())
        assertSame(integration, inject())
    }
}
