/*
 * Checks in with the stay whose room matches the typed room, or else the first stay; with no stays
 * the attempt fails and the error is shown.
 */
package com.zalletra.checkinnonius

/** Checks the guest in to the Nonius stay found for name, reservation and room. */
class CheckinNoniusDialogActivity : CheckinDialogActivity() {
    override fun checkIn(name: String?, reservation: String?, room: String?) =
        nonius.checkIn(reservation, name, room).map { found ->
            nonius.saveCheckin(found.stays!!.firstOrNull { it.roomNumber == room } ?: found.stays.first(), found)
        }
}
