/*
 * Robolectric tests of ScreenItemVH clicks, built on CheckinTestBase for configure, checkIn and
 * the two check-in repositories. click builds a fresh activity each time and binds an Other item
 * carrying the open intent. It then clicks the view and returns whichever intent the activity
 * started. The tests check when a click asks for a stay first and which check-in dialog it
 * chooses.
 */
package com.zalletra.home.v2

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.zalletra.checkinnonius.CheckinDialogConfig
import com.zalletra.checkinnonius.CheckinNoniusDialogActivity
import com.zalletra.checkinnonius.CheckinTestBase
import com.zalletra.checkinpestana.CheckinPestanaDialogActivity
import com.zalletra.home.HomeMenuItem
import com.zalletra.screens.model.ScreenType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenItemVHTest : CheckinTestBase() {
    private val open = Intent("open.item")

    private fun click(requireStay: Boolean): Intent {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val vh = ScreenItemVH(TextView(activity), 40, 40)
        vh.bind(HomeMenuItem("Spa", ScreenType.Other, null, null, requireStay, open, null, null, null, 7))
        vh.view.performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun aStayIsAskedForOnlyWhenRequiredAndNotCheckedIn() {
        configure()
        // Without requireStay the item's own intent is started as is; with it and no stay, the
        // default check-in dialog opens with that same intent as its success intent, and after
        // checkIn the intent is started directly again.
        assertSame(open, click(false))
        val dialog = click(true)
        assertEquals(CheckinNoniusDialogActivity::class.java.name, dialog.component!!.className)
        assertSame(open, dialog.getParcelableExtra<CheckinDialogConfig>("config")!!.successIntent)
        checkIn()
        assertSame(open, click(true))
    }

    @Test
    fun withPestanaTheCheckInDialogIsPestanas() {
        // Configuring with this code makes a click needing a stay open the second check-in dialog
        // class instead of the default one.
        configure("PES1")
        assertEquals(CheckinPestanaDialogActivity::class.java.name, click(true).component!!.className)
    }

    @Test
    fun injectHelpersResolveTheBoundRepositories() {
        val component = object : KoinComponent {}
        // Each inject helper, given an anonymous KoinComponent, must return the very repository
        // instance the base class holds.
        assertSame(nonius, NewHomeMenuViewHolderCheckinNoniusInject(component, "", null, emptyParameterDefinition())())
        assertSame(pestana, NewHomeMenuViewHolderCheckinPestanaInject(component, "", null, emptyParameterDefinition())())
    }
}
