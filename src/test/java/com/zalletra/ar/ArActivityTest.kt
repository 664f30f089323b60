/*
 * Checks how ArActivity takes what it shows from its intent. A point content extra sets the title
 * and the nav bar and reaches the ArFragment as its only point, and an entity intent places the
 * loaded entity at its coordinates. A missing extra is only logged. The title is set after
 * creation, so tests wait for it before reading.
 */
package com.zalletra.ar

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.xtourmaker.latebirds.R
import com.zalletra.app.BaseApp
import com.zalletra.app.EntityConfig
import com.zalletra.app.NavBar
import com.zalletra.app.startBackend
import com.zalletra.app.waitFor
import com.zalletra.content.Content
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pt.beware.RouteCore.Point

@RunWith(RobolectricTestRunner::class)
class ArActivityTest {
    private val app = ApplicationProvider.getApplicationContext<BaseApp>()

    /**
     * Exactly one fragment, the ArFragment, is expected.
     */
    private fun fragment(a: ArActivity) = a.supportFragmentManager.fragments.single() as ArFragment
    /**
     * The nav bar's title is its second child.
     */
    private fun navTitle(a: ArActivity) = (a.findViewById<NavBar>(R.id.navbar).getChildAt(1) as TextView).text.toString()

    @Test fun pointFromTheIntentTitlesTheScreenAndGoesToTheFragment() {
        val intent = Intent(app, ArActivity::class.java).putExtra("content", Content.PointContent(Point("Cliff")))
        val controller = Robolectric.buildActivity(ArActivity::class.java, intent).create()
        val a = controller.get()
        // Only create has run and the title comes later, so the test waits for it before moving
        // the activity on.
        waitFor { a.title.takeIf { it == "Cliff" } }
        controller.start().resume().visible()
        assertEquals("Cliff", navTitle(a))
        assertEquals(listOf("Cliff"), fragment(a).points.map { it.name })
    }

    /**
     * Records the thread that sets the title.
     */
    class TitleThread : ArActivity() {
        var thread: Thread? = null
        override fun setTitle(title: CharSequence) { thread = Thread.currentThread(); super.setTitle(title) }
    }

    @Test fun thePointIsShownFromTheMainThread() {
        val intent = Intent(app, TitleThread::class.java).putExtra("content", Content.PointContent(Point("Cliff")))
        val a = Robolectric.buildActivity(TitleThread::class.java, intent).setup().get()
        // The title must be set from the main looper's thread.
        assertEquals(Looper.getMainLooper().thread, waitFor { a.thread })
        assertEquals("Cliff", navTitle(a))
    }

    @Test fun entityIntentShowsTheCurrentEntityAtItsLocation() {
        val backend = startBackend()
        // Gives the entity coordinates before the configuration is loaded.
        backend.app.apps[1233]!!.getAsJsonObject("entity").run { addProperty("latitude", 38.7); addProperty("longitude", -9.1) }
        EntityConfig.load().blockingAwait()
        // The backend is stopped before the activity starts, so the activity can only use the
        // configuration already loaded.
        backend.stop()
        val a = Robolectric.buildActivity(ArActivity::class.java, ArActivity.getIntentForEntity(app)).setup().get()
        assertEquals("Hotel Miramar", a.title)
        assertEquals("Hotel Miramar", navTitle(a))
        val place = fragment(a).arLocations.single()
        // The location must carry the latitude 38.7 and longitude -9.1 set on the entity above.
        assertEquals(listOf("Hotel Miramar", 38.7, -9.1), listOf(place.name, place.location!!.latitude, place.location!!.longitude))
    }

    @Test fun intentWithoutAPointOnlyLogsTheError() {
        val a = Robolectric.buildActivity(ArActivity::class.java, Intent(app, ArActivity::class.java)).setup().get()
        // The missing content shows up as an "Invalid content!" throwable logged under the
        // TaskUtils tag.
        val log = waitFor { ShadowLog.getLogsForTag("TaskUtils").firstOrNull() }
        assertEquals("Invalid content!", log.throwable.message)
        // The screen stays untitled and the fragment gets no points.
        assertEquals("", navTitle(a))
        assertEquals(emptyList<Point>(), fragment(a).points)
    }
}
