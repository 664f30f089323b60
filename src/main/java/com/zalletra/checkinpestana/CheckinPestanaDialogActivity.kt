/*
 * Finds the reservation by number and surname, sending blank inputs as empty strings and limiting
 * the search to the enabled hotel if there is one. With a room it checks in at once; otherwise it
 * pre-checks in through the nonius repository.
 */
package com.zalletra.checkinpestana

import com.zalletra.checkinnonius.CheckinDialogActivity
import io.reactivex.Single
import org.koin.standalone.inject

/** Finds the guest's Pestana reservation by surname and number, then checks in, or pre-checks in when it has no room yet. */
class CheckinPestanaDialogActivity : CheckinDialogActivity() {
    private val pestanaRepo: CheckinPestanaRepositoryInterface by inject()
    /**
     * No room field: the base class hides it and passes a null room.
     */
    override val asksRoom = false

    override fun checkIn(name: String?, reservation: String?, room: String?) =
        pestanaRepo.searchReservation(reservation.orEmpty(), name.orEmpty(), pestanaRepo.enabledStateOrNull?.config?.hotel).flatMap {
            if (it.roomNumber != null) Single.just(pestanaRepo.checkIn(nonius, it))
            else nonius.preCheckInPestana(it, PesCheckinFieldsData(it.confirmationNumber, it.guest))
        }
}
