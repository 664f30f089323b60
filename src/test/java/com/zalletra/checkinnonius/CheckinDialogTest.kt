/*
 * Drives the check-in dialog activities under Robolectric against the backend and repositories
 * that CheckinTestBase prepares. open starts an activity whose config extra carries the success
 * intent, and submit fills the form, clicks the button and waits until the request has settled.
 * The tests then read the dialog's views, whether it is finishing, the next activity it started
 * and the repository's state.
 */
package com.zalletra.checkinnonius

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.zalletra.checkinpestana.CheckinPestanaDialogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckinDialogTest : CheckinTestBase() {
    private val success = Intent("open.item")

    private fun <T : CheckinDialogActivity> open(type: Class<T>): T = Robolectric.buildActivity(type,
        Intent(ApplicationProvider.getApplicationContext(), type).putExtra("config", CheckinDialogConfig("Spa", success, 0))).setup().get()

    private fun CheckinDialogActivity.submit(name: String, reservation: String, room: String = "") {
        this.name.setText(name)
        this.reservation.setText(reservation)
        this.room.setText(room)
        checkInButton.performClick()
        // The button is disabled while a request runs, so once it is enabled again or the activity
        // is finishing, the outcome is in.
        waitFor { checkInButton.isEnabled || isFinishing }
    }

    @Test
    fun noniusDialogShowsAFailureThenChecksInAndOpensTheSuccessIntent() {
        configure()
        val dialog = open(CheckinNoniusDialogActivity::class.java)
        assertEquals(listOf("Surname", "Check in"), listOf(dialog.name.hint, dialog.checkInButton.text).map { it.toString() })
        dialog.submit("Smith", "R999", "101")
        // R999 is unknown to the backend, so the dialog stays open and shows the error text.
        assertFalse(dialog.isFinishing)
        assertEquals("We could not find your stay. Please check your details and try again.", dialog.error.text.toString())
        dialog.submit("Smith", "R100", "101")
        assertTrue(dialog.isFinishing)
        // filterEquals compares the intent-filter fields such as action, data and categories, not
        // the extras.
        assertTrue(success.filterEquals(shadowOf(dialog).nextStartedActivity))
        assertTrue(nonius.isCheckedIn)
    }

    @Test
    fun pestanaDialogChecksInToTheReservationsRoom() {
        configure("PES1")
        val dialog = open(CheckinPestanaDialogActivity::class.java)
        // No room is entered: the room 305 asserted below comes from the reservation found through
        // PES1.
        dialog.submit("Silva", "PES456")
        assertTrue(success.filterEquals(shadowOf(dialog).nextStartedActivity))
        assertEquals("305", (nonius.state.blockingFirst() as CheckinNoniusState.CheckedIn).checkinData.room)
    }
}
