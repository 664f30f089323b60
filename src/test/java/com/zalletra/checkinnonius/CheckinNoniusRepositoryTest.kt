/*
 * Exercises the repository bound as CheckinNoniusRepositoryInterface against the test backend.
 * checkIn looks up a reservation, saveCheckin turns one of its stays into CheckedIn state and a
 * saved user, and checkOut, reset and resetCR return the state to NoCheckin. Each test calls
 * configure first, because the repository has no backend until refreshConfig has run. The later
 * tests cover a stay that loses or changes its room, the stay validation timer and waiting for the
 * configured Wi-Fi.
 */
package com.zalletra.checkinnonius

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import com.zalletra.guestassistant.user.UserRepository
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class CheckinNoniusRepositoryTest : CheckinTestBase() {
    private fun state() = nonius.state.blockingFirst()

    @Test
    fun checkInSavesTheUserAndCheckOutClearsTheStay() {
        configure()
        val checkedIn = checkIn()
        assertEquals(checkedIn, state())
        assertEquals(listOf("John", "101", "R100", "ACC-1"), checkedIn.checkinData.run { listOf(name, room, reservation, accountId) })
        val saved = UserRepository().userObservable.value!!
        // Saving a check-in also writes the room to the user held by UserRepository and marks
        // pre-check-in as validated.
        assertEquals("101" to true, saved.room to saved.isPreCheckinValidated)
        nonius.checkOut().blockingAwait()
        assertEquals(CheckinNoniusState.NoCheckin, state())
        assertNull(UserRepository().userObservable.value!!.room)
    }

    @Test
    fun aWrongRoomOrAnUnknownReservationLeavesNoCheckin() {
        configure()
        val found = nonius.checkIn("R100", "Smith", "999").blockingGet()
        // The reservation is found, but its stay is not in room 999, so saving it throws instead
        // of checking in.
        assertThrows(InvalidRoomInfoException::class.java) { nonius.saveCheckin(found.stays!!.first(), found) }
        // An unknown reservation fails the Single with an AuthenticationError whose code is 401,
        // and the state does not change.
        nonius.checkIn("R999", "Smith", "101").test().await().assertError { it is AuthenticationError && it.code == "401" }
        assertEquals(CheckinNoniusState.NoCheckin, state())
    }

    @Test
    fun checkInNeedsNameReservationRoomAndNoStay() {
        configure()
        // Missing arguments are rejected as soon as checkIn is called, before any Single is
        // returned, so assertThrows catches them directly.
        assertThrows(IllegalArgumentException::class.java) { nonius.checkIn("R100", null, "101") }
        assertThrows(IllegalArgumentException::class.java) { nonius.checkIn(null, "Smith", "101") }
        assertThrows(IllegalArgumentException::class.java) { nonius.checkIn("R100", "Smith", null) }
        checkIn()
        // The same valid request throws once a stay is already checked in.
        assertThrows(IllegalArgumentException::class.java) { nonius.checkIn("R100", "Smith", "101") }
    }

    @Test
    fun resetAndResetCRCheckTheGuestOut() {
        configure()
        checkIn()
        nonius.reset()
        assertEquals(CheckinNoniusState.NoCheckin, state())
        checkIn()
        nonius.resetCR()
        assertEquals(CheckinNoniusState.NoCheckin, state())
    }

    @Test
    fun aStayWithoutRoomIsKeptUncheckedAndAStayThatNoLongerMatchesChecksOut() {
        // authenticate_with_room is set to an empty value for this test.
        configure(null, "authenticate_with_room" to "")
        val stay = backend.checkin.stays[0].asJsonObject
        stay.remove("roomNumber")
        val found = nonius.checkIn("R100", "Smith", "101").blockingGet()
        // With the stay's roomNumber removed, saving keeps the reservation number on the user but
        // leaves the state at NoCheckin.
        nonius.saveCheckin(found.stays!!.first(), found)
        assertEquals("R100" to CheckinNoniusState.NoCheckin, UserRepository().userObservable.value!!.reservationNumber to state())
        stay.addProperty("roomNumber", "101")
        checkIn()
        val byRoom = nonius.validateReservationWithBackend("Smith", "101").blockingGet()
        // The requested room 999 does not match the stay, so saving throws and also checks the
        // existing guest out, as the next assertion shows.
        assertThrows(InvalidRoomInfoException::class.java) { nonius.saveCheckin(byRoom.stays!!.first(), byRoom.copy(roomNumber = "999")) }
        assertEquals(CheckinNoniusState.NoCheckin, state())
        checkIn()
        stay.addProperty("roomNumber", "102")
        // The backend now reports room 102 for the stay checked in to 101, so statusWithRoomCheck
        // emits NoCheckin.
        nonius.statusWithRoomCheck().test().awaitCount(1).assertValue(CheckinNoniusState.NoCheckin)
    }

    @Test
    fun aNewStayStateCancelsTheOldValidationTimer() {
        configure()
        checkIn()
        val repo = nonius as CheckinNoniusRepository
        repo.activateStayValidation(Intent())
        // The timer that activateStayValidation started for the current stay.
        val old = repo.stayValidationCheckoutTimer!!
        backend.checkin.stays[0].asJsonObject.addProperty("departure", "2026-12-21")
        nonius.validateReservationWithBackend("Smith", "101").blockingGet().let { nonius.saveCheckin(it.stays!!.first(), it) }
        // java.util.Timer throws IllegalStateException when schedule is called after cancel, so
        // this proves that saving the changed stay cancelled the old timer.
        assertThrows(IllegalStateException::class.java) { old.schedule(object : TimerTask() { override fun run() {} }, 60000L) }
    }

    @Test
    fun waitForRequirementsNeedsTheConfiguredWiFi() {
        configure(null, "backend_nonius_requires_wifi" to "HotelWiFi")
        val wifi = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Other") })
        val waiting = nonius.waitForRequirements.test()
        // While the SSID is Other, the requirement stays pending, so await times out after one
        // second and returns false.
        assertEquals(false, waiting.await(1, TimeUnit.SECONDS))
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("HotelWiFi") })
        // The network-state broadcast makes the repository check the connection again; it
        // completes once it sees the configured SSID.
        ApplicationProvider.getApplicationContext<Context>().sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        waitFor { waiting.completions() == 1L }
    }
}
