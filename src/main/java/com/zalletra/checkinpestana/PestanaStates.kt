/*
 * Models whether Pestana check-in is on for an entity and whether the guest is logged in, each as
 * a sealed state, plus the fields pre-check-in sends. Enabled carries the hotel config and its own
 * PestanaApi client.
 */
package com.zalletra.checkinpestana

import com.zalletra.checkinpestana.pestana.Guest
import com.zalletra.checkinpestana.pestana.PestanaApi
import com.zalletra.checkinpestana.pestana.PestanaLoginResponse

/** The Pestana hotel ([hotel] is the entity's PESID). */
data class PestanaCloudConfig(val hotel: String, val demoReservationNumber: String? = null)

/** Pestana check-in is on for entities with a PESID. */
sealed class PestanaRepositoryState {
    object Disabled : PestanaRepositoryState()

    data class Enabled(val config: PestanaCloudConfig) : PestanaRepositoryState() {
        /**
         * Declared in the body, so it is not part of equals, hashCode or copy, and each Enabled
         * instance builds its own client.
         */
        val api = PestanaApi()
    }
}

data class PestanaLoginCredentials(val emailOrMembershipNumber: String, val password: String)

/** The guest's Pestana login. */
sealed class CheckinPestanaState {
    object NoCheckin : CheckinPestanaState()

    data class LoggedIn(val login: PestanaLoginResponse) : CheckinPestanaState()
}

/** What pre-check-in sends for a reservation. */
data class PesCheckinFieldsData(val reservationNumber: String?, val guest: Guest?, val comments: String? = null, val accompanyGuests: List<Guest>? = null)
