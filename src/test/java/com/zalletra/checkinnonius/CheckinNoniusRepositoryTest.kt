package com.zalletra.checkinnonius

import com.zalletra.guestassistant.user.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        assertEquals("101" to true, saved.room to saved.isPreCheckinValidated)
        nonius.checkOut().blockingAwait()
        assertEquals(CheckinNoniusState.NoCheckin, state())
        assertNull(UserRepository().userObservable.value!!.room)
    }

    @Test
    fun aWrongRoomOrAnUnknownReservationLeavesNoCheckin() {
        configure()
        val found = nonius.checkIn("R100", "Smith", "999").blockingGet()
        assertThrows(InvalidRoomInfoException::class.java) { nonius.saveCheckin(found.stays!!.first(), found) }
        nonius.checkIn("R999", "Smith", "101").test().await().assertError { it is AuthenticationError && it.code == "401" }
        assertEquals(CheckinNoniusState.NoCheckin, state())
    }

    @Test
    fun checkInNeedsNameReservationRoomAndNoStay() {
        configure()
        assertThrows(IllegalArgumentException::class.java) { nonius.checkIn("R100", null, "101") }
        assertThrows(IllegalArgumentException::class.java) { nonius.checkIn(null, "Smith", "101") }
        assertThrows(IllegalArgumentException::class.java) { nonius.checkIn("R100", "Smith", null) }
        checkIn()
        assertThrows(IllegalArgumentException::class.java) { nonius.checkIn("R100", "Smith", "101") }
    }
}
