/*
 * Checks DoorLockConfigLoader.loadConfig on entity settings, either built from JSON text by load
 * or fetched from the backend through EntityConfig. A BackendDoorLockConfig needs hasDoorLock, a
 * URL and noniusTenant, and if any of them is missing the result is DoorLockConfig.Disabled. A
 * doorlock_url in the additional configs takes the place of backendNonius. dormakaba_auth is read
 * as a number, a user and a password, and a malformed value only drops the credentials.
 */
package com.zalletra.doorlock.integration

import com.google.gson.Gson
import com.zalletra.api.AppConfigurationDTO
import com.zalletra.app.DormakabaCredentials
import com.zalletra.app.EntityConfig
import com.zalletra.app.EntitySettingsStatus.EntitySettings
import com.zalletra.app.startBackend
import com.zalletra.doorlock.backend.BackendConfig
import com.zalletra.doorlock.integration.DoorLockConfig.BackendDoorLockConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The door-lock configuration from the entity settings. */
@RunWith(RobolectricTestRunner::class)
class DoorLockConfigLoaderTest {
    /**
     * load cuts the closing brace off config and appends additionalConfigs as a JSON string
     * holding extra. For full with the default extra, the text ends in "additionalConfigs":"{}"}.
     */
    private fun load(config: String, extra: String = "{}") = DoorLockConfigLoader.loadConfig(
        EntitySettings(Gson().fromJson(config.dropLast(1) + ""","additionalConfigs":${Gson().toJson(extra)}}""", AppConfigurationDTO::class.java))
    ).blockingGet()

    private val full = """{"hasDoorLock":true,"backendNonius":"https://nonius.test","noniusTenant":"miramar"}"""

    @Test fun entitySettingsFromTheBackendGiveTheBackendConfigWithDormakabaCredentials() {
        val backend = startBackend()
        backend.app.apps[1233]!!.getAsJsonObject("appConfiguration").apply {
            addProperty("hasDoorLock", true)
            // The expected config below shows that the spaces around this URL are trimmed.
            addProperty("backendNonius", " https://nonius.test ")
            addProperty("additionalConfigs", """{"dormakaba_auth": "7 tech@hotel.test secret", "dk_server_url": "https://dk.test"}""")
        }
        EntityConfig.load().blockingAwait()
        // The settings are already loaded, so the backend can stop before they are read.
        backend.stop()
        val settings = (EntityConfig.status.blockingFirst() as EntityConfig.Status.Loaded).settings
        assertEquals(
            BackendDoorLockConfig(true, BackendConfig("https://nonius.test", "miramar", DormakabaCredentials(7, "tech@hotel.test", "secret"), "https://dk.test")),
            DoorLockConfigLoader.loadConfig(settings).blockingGet()
        )
    }

    @Test fun doorlockUrlWinsOverBackendNoniusAndAMissingPartDisables() {
        assertEquals("https://locks.test", (load(full, """{"doorlock_url": "https://locks.test"}""") as BackendDoorLockConfig).backendConfig.url)
        // Renaming the key removes noniusTenant, which disables the lock.
        assertEquals(DoorLockConfig.Disabled, load(full.replace("noniusTenant", "x")))
        // With backendNonius gone, a blank doorlock_url supplies no URL, so the lock is disabled.
        assertEquals(DoorLockConfig.Disabled, load(full.replace("backendNonius", "x"), """{"doorlock_url": " "}"""))
        // This turns hasDoorLock to false.
        assertEquals(DoorLockConfig.Disabled, load(full.replace("true", "false")))
    }

    @Test fun aMalformedDormakabaAuthDropsOnlyTheCredentials() {
        // The first value has a non-numeric id and the second lacks the password; both keep the
        // URL, tenant and server URL.
        for (auth in listOf("seven tech pw", "7 tech")) {
            val config = load(full, """{"dormakaba_auth": "$auth", "dk_server_url": "https://dk.test"}""") as BackendDoorLockConfig
            assertEquals(BackendConfig("https://nonius.test", "miramar", null, "https://dk.test"), config.backendConfig)
        }
    }
}
