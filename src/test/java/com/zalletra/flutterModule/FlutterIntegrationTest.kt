/*
 * Shared Flutter test helpers, plus Robolectric tests of FlutterIntegration, the app's bridge to
 * an engine cached under flutter_engine. The helpers let a test play the Dart side. dart registers
 * a handler in DartSide.handlers, runningEngine starts and caches an engine, callApp invokes the
 * app's own channel handlers, and resetFlutter clears both between tests. The tests check that
 * repeated configuration loads reuse one engine and send it JSON. They also check that route
 * intents target the cached engine, that Dart calls drive the membership repository, and that the
 * home shortcut chooses the check-in dialog or the route depending on the guest's stay.
 */
package com.zalletra.flutterModule

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.zalletra.app.EntityConfig
import com.zalletra.app.startBackend
import com.zalletra.app.waitFor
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
import io.flutter.embedding.engine.dart.DartExecutor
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.OffsetDateTime

/** Answers [method] on [channel] of the Dart side with [answer], recording the calls' arguments. */
fun dart(channel: String, method: String, calls: MutableList<Any?> = ArrayList(), answer: (MethodChannel.Result) -> Unit = { it.success(null) }) =
    calls.also {
        // The handler is stored by channel, so calling dart again for the same channel replaces
        // the answer, as aFalseTokenValidateClearsTheAuthentication does; every other method on
        // the channel gets notImplemented.
        DartSide.handlers[channel] = MethodChannel.MethodCallHandler { call, result ->
            if (call.method == method) { calls += call.arguments; answer(result) } else result.notImplemented()
        }
    }

/** A running engine cached under the app's key, as FlutterIntegration leaves it. */
fun runningEngine() = FlutterEngine(ApplicationProvider.getApplicationContext<Application>()).also {
    // The engine runs the default entrypoint and is cached under the same key the tests later read
    // back from FlutterEngineCache.
    it.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
    FlutterEngineCache.getInstance().put("flutter_engine", it)
}

/** Drops the cached engines and the Dart side's handlers a test left. */
fun resetFlutter() {
    FlutterEngineCache.getInstance().clear()
    DartSide.handlers.clear()
}

/** Calls the app's handler of [channel] as the Dart side, returning what it answered. */
fun FlutterEngine.callApp(channel: String, method: String, args: Any? = null): Any? {
    // answer is read as soon as callApp returns, so only a success given synchronously comes back;
    // an error, notImplemented or a later answer all yield null.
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
    /**
     * A getter, so each read fetches whatever engine is cached at that moment; the !! fails the
     * test if none was started.
     */
    private val engine get() = FlutterEngineCache.getInstance().get("flutter_engine")!!

    @After
    fun tearDown() = resetFlutter()

    private fun start() {
        // The start is subscribed with no handlers, and idling the main looper runs whatever it
        // queued there, so the engine is cached by the time the test reads it.
        integration.startEngine().subscribe()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun authenticated() = membership.isAuthenticated.blockingFirst()

    @Test
    fun theLoadedConfigurationStartsOneEngineAndGoesToItAsJson() {
        val backend = startBackend()
        val configs = dart("AppConfigChannel/config", "config")
        EntityConfig.load().subscribe()
        // waitFor polls until Dart has received the first config; the second load waits for a
        // second call, and assertSame then proves that the same engine was reused rather than a
        // new one started.
        waitFor { configs.firstOrNull() }
        val first = engine
        EntityConfig.load().subscribe()
        waitFor { configs.getOrNull(1) }
        backend.stop()
        assertSame(first, engine)
        assertEquals("/configuration", engine.navigationChannel.initialRoute)
        val json = Gson().fromJson(configs[0] as String, Map::class.java)
        // Gson parses JSON numbers as Double, hence 41.0 and 1233.0 in the expected list.
        assertEquals(listOf(41.0, "miramar", "Europe/Lisbon", "Hotel Miramar", 1233.0), listOf("entityId", "tenantId", "timezone", "name", "appId").map { json[it] })
    }

    @Test
    fun flutterRouteIntentPushesTheRouteAndTargetsTheCachedEngine() {
        start()
        val intent = integration.flutterRouteIntent("/menu")
        assertEquals(listOf("/menu"), engine.navigationChannel.pushedRoutes)
        assertEquals(FlutterActivity::class.java.name, intent.component!!.className)
        assertEquals("flutter_engine", intent.getStringExtra("cached_engine_id"))
        // The flags are masked rather than compared, so the intent may carry other flags as long
        // as FLAG_ACTIVITY_NEW_TASK is set.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun dartSideGetsTheUserAndDrivesTheMembership() {
        // The user registered before the engine starts is what getUser hands back, here its access
        // token.
        koin.get<UserRepositoryInterface>().register(User(isUser = true, name = "Ana", accessToken = "token-1")).blockingAwait()
        start()
        assertEquals("token-1", engine.callApp("GetUserChanel/getUser", "getUser"))
        val statusBar = membership.membershipStatusBarObservable.test()
        // loginFromRegister builds the status bar name by joining the first and last names;
        // signOut then clears both the authentication and the status bar item.
        assertEquals("Success", engine.callApp("Membership/membership", "loginFromRegister", mapOf("firstName" to "Ana", "lastName" to "Lima")))
        assertEquals("Ana Lima", statusBar.values().last().item!!.name)
        assertEquals("Success", engine.callApp("Membership/membership", "signOut"))
        assertFalse(authenticated())
        assertEquals(null, statusBar.values().last().item)
    }

    @Test
    fun aFalseTokenValidateClearsTheAuthentication() {
        membership.updateMembershipStatusBar(MembershipAuthenticationResponse(MembershipProfile("Ana", "Lima"), null))
        dart("Membership/membership", "tokenValidate") { it.success(true) }
        start()
        assertTrue(authenticated())
        // Clearing the cache makes the next start create a new engine, which asks tokenValidate
        // again and this time gets false.
        FlutterEngineCache.getInstance().clear()
        dart("Membership/membership", "tokenValidate") { it.success(false) }
        start()
        assertFalse(authenticated())
    }

    @Test
    fun roomControlShortcutOpensTheCheckinDialogWithoutAStayAndTheRouteWithOne() {
        start()
        val shortcuts = integration.shortcutObservable.test()
        // The first emitted value is the empty item and the second, after enabling, is the
        // shortcut itself.
        integration.setShortcutEnabled(true)
        assertEquals(null, shortcuts.values()[0].item)
        val shortcut = shortcuts.values()[1].item!!
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no stay the action opens the check-in dialog; once a user with a validated
        // pre-check-in and a stay spanning now is registered, the same action opens
        // FlutterActivity.
        shortcut.action(View(home))
        val dialog = shadowOf(home).nextStartedActivity
        assertEquals(CheckinNoniusDialogActivity::class.java.name, dialog.component!!.className)
        koin.get<UserRepositoryInterface>().register(User(isUser = true, name = "Ana", isPreCheckinValidated = true, arrivalDate = OffsetDateTime.now(), checkOutDate = OffsetDateTime.now().plusDays(1))).blockingAwait()
        shortcut.action(View(home))
        assertEquals(FlutterActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Both clicks push /domotic, including the first one that ended on the check-in dialog.
        assertEquals(listOf("/domotic", "/domotic"), engine.navigationChannel.pushedRoutes)
    }

    @Test
    fun shortcutHelperInjectResolvesTheBoundIntegration() {
        // The inject helper is built with an anonymous KoinComponent and must return the very
        // instance Koin binds to FlutterIntegrationInterface.
        val inject = ShortcutHelperFlutterIntegrationInject(object : KoinComponent {}, "", null, emptyParameterDefinition())
        assertSame(integration, inject())
    }
}
