/*
 * Launches the app from its launcher intent against the local backend and prints the texts of the
 * first screen, of the screen after it, and of any dialog showing. The wait ends when the splash
 * starts another activity or when its own texts change; in the second case the splash is printed
 * again.
 */
package com.zalletra.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start command (README): the launcher against the stand-in backend, printing what each screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val backend = startBackend()
        val splash = launch(launcherIntent())
        val first = shown(splash)
        println("${splash.javaClass.simpleName}: $first")
        val next = waitFor { shadowOf(splash).nextStartedActivity ?: splash.takeIf { shown(it) != first } }
        val screen = if (next is android.content.Intent) launch(next) else splash
        println("${screen.javaClass.simpleName}: ${shown(screen)}")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog: ${texts(it.window!!.decorView)}") }
        backend.stop()
    }
}
