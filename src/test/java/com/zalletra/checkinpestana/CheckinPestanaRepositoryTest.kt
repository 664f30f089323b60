/*
 * Tests the repository bound as CheckinPestanaRepositoryInterface, which works only when configure
 * supplied a PESID. Login, reservation search and pre-check-in go through the backend. A
 * successful pre-check-in also becomes the state of the nonius repository. The login state is
 * written to a file under the app's files directory without the membership number in readable
 * form, and a new CheckinPestanaRepository reads it back until checkOut clears it.
 */
package com.zalletra.checkinpestana

import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.checkinnonius.CheckinTestBase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckinPestanaRepositoryTest : CheckinTestBase() {
    @Test
    fun loginSearchAndPreCheckInThroughTheBackend() {
        configure("PES1")
        assertTrue(pestana.active)
        val login = pestana.pestanaLogin(PestanaLoginCredentials("ana@example.com", "secret")).blockingGet()
        assertEquals("M42", login.membershipNumber)
        assertEquals(2, pestana.getPestanaReservations("PES1", "M42", null).blockingGet().size)
        val reservation = pestana.searchReservation("PES123", "silva").blockingGet()
        val checkedIn = pestana.preCheckIn(reservation, PesCheckinFieldsData("PES123", reservation.guest)).blockingGet()
        assertEquals("306" to "P-9001", checkedIn.checkinData.room to checkedIn.checkinData.internalReservation)
        // Pre-check-in publishes its CheckedIn state through the nonius repository as well.
        assertEquals(checkedIn, nonius.state.blockingFirst())
        assertEquals("PRECHECKED_IN", pestana.reservationStatus("PES123").blockingGet().status)
    }

    @Test
    fun loginStateIsKeptEncryptedUntilCheckOut() {
        configure("PES1")
        // The repository loads its stored state after construction, so the test waits for the
        // initial NoCheckin before it writes.
        waitFor { pestana.stateObs.value == CheckinPestanaState.NoCheckin }
        val loggedIn = CheckinPestanaState.LoggedIn(pestana.pestanaLogin(PestanaLoginCredentials("M42", "secret")).blockingGet())
        // updatePestanaCheckinState returns a job; joining it waits until the state has been
        // written to the store.
        runBlocking { pestana.updatePestanaCheckinState(loggedIn).join() }
        assertFalse(File(RuntimeEnvironment.getApplication().filesDir, "checkin_pestana_store").readText().contains("M42"))
        val restored = CheckinPestanaRepository()
        // A new repository reads the stored state back in the background, hence the wait.
        waitFor { restored.loggedIn }
        assertEquals(loggedIn, restored.stateObs.value)
        runBlocking { restored.checkOut().join() }
        assertEquals(CheckinPestanaState.NoCheckin, restored.stateObs.value)
        val afterCheckOut = CheckinPestanaRepository()
        // checkOut also clears the stored state, so a fresh repository starts at NoCheckin.
        waitFor { afterCheckOut.stateObs.value == CheckinPestanaState.NoCheckin }
    }

    @Test
    fun withoutPesIdTheCallsThrow() {
        configure()
        assertFalse(pestana.active)
        // Without a PESID these calls throw as soon as they are invoked, before any Single exists.
        assertThrows(IllegalArgumentException::class.java) { pestana.pestanaLogin(PestanaLoginCredentials("M42", "secret")) }
        assertThrows(IllegalArgumentException::class.java) { pestana.searchReservation("PES123", "Silva") }
        assertEquals(CheckinNoniusState.NoCheckin, pestana.checkinStateObs.blockingFirst())
    }
}
