/*
 * Loads the entity configuration from the backend through EntityConfig.load and reads the result
 * from EntityConfig.status. The status is Loaded after a successful load and stays Loading when
 * the backend fails. The first test also checks what the load registers with Koin; the second goes
 * through the splash screen to see the failure shown.
 */
package com.zalletra.app

import android.widget.TextView
import com.zalletra.checkinpestana.CheckinPestanaRepositoryInterface
import com.zalletra.services.Entity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The entity configuration, loaded from the backend into [EntityConfig] and handed on. */
@RunWith(RobolectricTestRunner::class)
class EntityConfigTest {
    private val backend = startBackend()

    @After fun stop() = backend.stop()

    @Test fun loadedConfigurationIsParsedAndHandedOn() {
        backend.app.apps[1233]!!.getAsJsonObject("appConfiguration")
            .addProperty("additionalConfigs", """{"PESID": "P7", "authenticate_with_room": ""}""")
        EntityConfig.load().blockingAwait()
        val loaded = EntityConfig.status.blockingFirst() as EntityConfig.Status.Loaded
        assertEquals(Entity(41, "Hotel Miramar"), loaded.entity)
        assertEquals(1233L, loaded.appId)
        assertEquals(mapOf("PESID" to "P7", "authenticate_with_room" to ""), loaded.settings.additionalConfigs)
        // After this load, the check-in repository obtained from Koin must report active.
        assertTrue(StandAloneContext.koinContext.get<CheckinPestanaRepositoryInterface>().active)
    }

    @Test fun backendFailureLeavesNoLoadedAndTheSplashShowsIt() {
        // With no apps listed, the backend answers 404.
        backend.app.apps.clear()
        val splash = launch(launcherIntent())
        val text = splash.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        // The splash's first content view shows "Guest" until the load ends and then shows the
        // error text.
        assertEquals("HTTP 404 Not Found", waitFor { text.text.toString().takeIf { it != "Guest" } })
        assertNull(shadowOf(splash).nextStartedActivity)
        assertEquals(EntityConfig.Status.Loading, EntityConfig.status.blockingFirst())
    }
}
