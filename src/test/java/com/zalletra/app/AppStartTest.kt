/*
 * Starts the app from its launcher intent against the local backend and checks that the splash
 * screen opens home once the entity is loaded.
 */
package com.zalletra.app

import androidx.test.core.app.ApplicationProvider
import com.carlosefonseca.common.CFApp
import com.zalletra.common.objects.AppStorage
import com.zalletra.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app starts, the launcher loads the entity configuration and opens home. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Started for each test instance and stopped after each test.
     */
    private val backend = startBackend()

    @After fun stop() = backend.stop()

    @Test fun launcherLoadsTheEntityAndOpensHome() {
        // The application context must be the app's BaseApp and must also be the context CFApp
        // stores.
        assertSame(ApplicationProvider.getApplicationContext<BaseApp>(), CFApp.getStoredContext())
        val splash = launch(launcherIntent())
        assertTrue(splash is SplashScreen)
        // Robolectric only records the activity the splash starts, so home is launched here from
        // that intent.
        val home = launch(waitFor { shadowOf(splash).nextStartedActivity })
        assertTrue(home is HomeActivity)
        assertEquals("Hotel Miramar", home.title)
        assertTrue(splash.isFinishing)
        // The loaded entity's id, 41, is what gets stored as the current entity.
        assertEquals(41, AppStorage.getInstance(home).get("currentEntityID"))
    }
}
