/*
 * Helpers shared by the app tests: start the local backend, launch activities through Robolectric,
 * pump the main looper until a condition holds, and collect the texts a screen shows. startBackend
 * must run before the app reads its server setting, since it publishes the backend's URL as a
 * system property.
 */
package com.zalletra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandInBackend

/** Starts the stand-in backend and points the app's server setting at it. */
fun startBackend() = StandInBackend().start().also { System.setProperty(AppBuild.SERVER_SETTING, it.url) }

/** The intent Android starts the app with. */
fun launcherIntent(): Intent = ApplicationProvider.getApplicationContext<Context>().let { it.packageManager.getLaunchIntentForPackage(it.packageName)!! }

/** Starts the activity [intent] names. */
@Suppress("UNCHECKED_CAST")
fun launch(intent: Intent): Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

/** Runs the main looper until [get] gives a value. */
fun <T> waitFor(get: () -> T?): T {
    // Up to 200 rounds of 25 ms, about five seconds. Each round drains the main looper first so
    // posted work can produce the value, and any non-null result ends the wait.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(25)
    }
    error("Timed out")
}

/** The title and texts [activity] shows. */
fun shown(activity: Activity): List<String> = listOf(activity.title.toString()) + texts(activity.window.decorView)

/** The texts of the visible views under [v]. */
fun texts(v: View): List<String> = when {
    // A hidden or gone view drops its whole subtree.
    v.visibility != View.VISIBLE -> emptyList()
    // TextView is tested before ViewGroup, so buttons and other TextView subclasses give their
    // text.
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
