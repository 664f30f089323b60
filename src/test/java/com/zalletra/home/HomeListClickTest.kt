/*
 * Robolectric tests of what a click on a home list item does, through GenericListLayoutVH bound
 * inside a plain FrameLayout. The item helper fills only the label, type, stay flag, intent, route
 * and id 12, leaving the rest null. Each click idles the main looper for 300 ms so the delayed
 * open runs. The tests then read the log or the started activity.
 */
package com.zalletra.home

import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.zalletra.checkinnonius.CheckinDialogConfig
import com.zalletra.checkinnonius.CheckinNoniusDialogActivity
import com.zalletra.home.v2.NewHomeMenuViewHolder
import com.zalletra.screens.model.ScreenType
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeListClickTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun item(type: ScreenType, stay: Boolean = false, route: String? = null, intent: Intent? = null) =
        HomeMenuItem("Spa", type, null, null, stay, intent, null, null, route, 12)

    /** Binds the item in a generic list and clicks it; the open runs after the 250 ms pulse. */
    private fun click(item: HomeMenuItem) {
        val list = FrameLayout(activity)
        NewHomeMenuViewHolder.GenericListLayoutVH(list).bind(listOf(item))
        // The list's first child is a container whose own first child is the clickable row; the
        // casts fail the test if that layout changes.
        list.getChildAt(0).let { (it as FrameLayout).getChildAt(0).performClick() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun listClickLogsTheEventAndOpensTheFlutterRoute() {
        click(item(ScreenType.PLACES, route = "/places"))
        // The log message joins the screen type, the id and the label: a PLACES item with id 12
        // and label Spa gives HOME SELECT_PLACES 12:Spa.
        assertTrue(ShadowLog.getLogs().any { it.msg == "HOME SELECT_PLACES 12:Spa" })
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FlutterActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun itemNeedingAStayGoesThroughCheckinAndUnknownTypeIsRefused() {
        val target = Intent("open.spa")
        // An Other item that needs a stay, with no check-in, opens the check-in dialog, whose
        // config extra carries the item's intent as its success intent.
        click(item(ScreenType.Other, stay = true, intent = target))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CheckinNoniusDialogActivity::class.java.name, started.component!!.className)
        assertEquals("open.spa", started.getParcelableExtra<CheckinDialogConfig>("config")!!.successIntent!!.action)
        // An Unknown type throws IllegalStateException out of the click itself, and nothing is
        // started.
        assertThrows(IllegalStateException::class.java) { click(item(ScreenType.Unknown, intent = target)) }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
