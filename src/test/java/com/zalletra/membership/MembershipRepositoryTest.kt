/*
 * Robolectric tests of the membership repository taken from Koin. They cover how refreshConfig
 * maps an entity's membership settings, and how login and sign-out go through the Dart side of a
 * running engine. They also cover how the member's name is cached per entity in AppStorage.
 * settings builds entity settings from an empty AppConfigurationDTO with only membership set, and
 * statusBarName reads the current status bar item's name, null when nobody is signed in.
 */
package com.zalletra.membership

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.zalletra.api.AppConfigurationDTO
import com.zalletra.api.MembershipDTO
import com.zalletra.app.EntitySettingsStatus
import com.zalletra.common.objects.AppStorage
import com.zalletra.flutterModule.dart
import com.zalletra.flutterModule.resetFlutter
import com.zalletra.flutterModule.runningEngine
import io.flutter.embedding.android.FlutterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MembershipRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val koin = StandAloneContext.getKoin().koinContext
    private val repo = koin.get<MembershipRepositoryInterface>()
    /**
     * A getter, so every read goes back through AppStorage.getInstance rather than keeping one
     * reference.
     */
    private val storage get() = AppStorage.getInstance(app)

    @After
    fun tearDown() = resetFlutter()

    private fun settings(membership: MembershipDTO?) = EntitySettingsStatus.EntitySettings(
        Gson().fromJson("{}", AppConfigurationDTO::class.java).copy(membership = membership))

    private fun statusBarName() = repo.membershipStatusBarObservable.blockingFirst().item?.name

    @Test
    fun settingsAndTheLoginShortcutFollowTheConfiguration() {
        repo.refreshConfig(5, settings(null)).blockingAwait()
        // With no membership DTO the settings fall back to disabled with membership_button and the
        // login shortcut is empty; with a DTO they follow its four values.
        assertEquals(MembershipSettings(false, "membership_button"), repo.settings.value)
        assertEquals(null, repo.shortcutObservable.blockingFirst().item)
        repo.refreshConfig(5, settings(MembershipDTO(true, "icon", "https://auth", "https://logo"))).blockingAwait()
        assertEquals(MembershipSettings(true, "icon", "https://auth", "https://logo"), repo.settings.value)
        val engine = runningEngine()
        // The shortcut's action pushes the login route onto the running engine and starts
        // FlutterActivity.
        repo.shortcutObservable.blockingFirst().item!!.action(android.view.View(app))
        assertEquals(listOf("/membership/login"), engine.navigationChannel.pushedRoutes)
        assertEquals(FlutterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginAnsweredByTheDartSideSetsTheStatusBarAndCachesTheName() {
        repo.refreshConfig(5, settings(null)).blockingAwait()
        runningEngine()
        val logins = dart("Membership/membership", "login") { it.success(mapOf("firstName" to "Ana", "lastName" to "Lima")) }
        val response = repo.login("ana@mail.com", "secret").blockingGet()
        // The credentials reach Dart as one JSON string, and the name is stored under
        // membershipCard_name for entity 5, the id last passed to refreshConfig.
        assertEquals(listOf("{\"email\":\"ana@mail.com\",\"password\":\"secret\"}"), logins)
        assertEquals(MembershipProfile("Ana", "Lima"), response.profile)
        assertTrue(repo.isAuthenticated.blockingFirst())
        assertEquals("Ana Lima", statusBarName())
        assertEquals("Ana Lima", storage.get("membershipCard_name", 5))
    }

    @Test
    fun aDartErrorOrNoEngineGivesAMembershipError() {
        // Without an engine the login fails with code 3; with an engine whose Dart side answers an
        // error it fails with code 1, and in neither case is anyone signed in.
        assertEquals(3, repo.login("ana@mail.com", "secret").blockingGet().error!!.code)
        runningEngine()
        dart("Membership/membership", "login") { it.error("401", "wrong", null) }
        assertEquals(1, repo.login("ana@mail.com", "secret").blockingGet().error!!.code)
        assertFalse(repo.isAuthenticated.blockingFirst())
        assertEquals(null, statusBarName())
    }

    @Test
    fun signOutTellsFlutterAndClearsTheCachedName() {
        storage.set("currentEntityID", 5)
        repo.refreshConfig(5, settings(null)).blockingAwait()
        repo.updateMembershipStatusBar(MembershipAuthenticationResponse(MembershipProfile("Ana", "Lima"), null))
        runningEngine()
        val signOuts = dart("Membership/membership", "signOut")
        repo.clearAuthentication(false).blockingAwait()
        // Sign-out must call signOut exactly once on the Dart side and clear the authentication,
        // the status bar and the name cached for entity 5.
        assertEquals(1, signOuts.size)
        assertFalse(repo.isAuthenticated.blockingFirst())
        assertEquals(null, statusBarName())
        assertEquals(null, storage.get("membershipCard_name", 5))
    }

    @Test
    fun refreshConfigRestoresTheCachedNameOfTheEntity() {
        storage.set("membershipCard_name", "Ana Lima", 5)
        // Entity 6 has no cached name, so refreshing to it leaves the member signed out, while
        // refreshing to 5 restores that entity's name and signs in; names stay per entity, so
        // refreshing 6 again leaves 5's untouched.
        repo.refreshConfig(6, settings(null)).blockingAwait()
        assertFalse(repo.isAuthenticated.blockingFirst())
        repo.refreshConfig(5, settings(null)).blockingAwait()
        assertTrue(repo.isAuthenticated.blockingFirst())
        assertEquals("Ana Lima", statusBarName())
        storage.set("membershipCard_name", "Bea", 6)
        repo.refreshConfig(6, settings(null)).blockingAwait()
        assertEquals(listOf("Ana Lima", "Bea"), listOf(storage.get("membershipCard_name", 5), storage.get("membershipCard_name", 6)))
    }
}
