package com.zalletra.guestassistant.user

import com.zalletra.guestassistant.CheckoutStatus
import org.threeten.bp.OffsetDateTime

/** The app's guest; [isUser] is false for the empty one kept before anyone registers. */
data class User(
    val isUser: Boolean = false,
    val name: String? = null,
    val accessToken: String? = null,
    val language: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val guestTitle: String? = null,
    val guestLastName: String? = null,
    val arrivalDate: OffsetDateTime? = null,
    val checkOutDate: OffsetDateTime? = null,
    val room: String? = null,
    val reservationId: Int? = null,
    val reservationName: String? = null,
    val reservationNumber: String? = null,
    val backendReservationNumber: String? = null,
    val isPreCheckinValidated: Boolean = false,
    val isCheckedIn: Boolean = false,
    val accountId: String? = null,
    val numberOfGuests: Int? = null,
    val checkoutStatus: CheckoutStatus? = null,
    val loopkeyRoomPin: String? = null,
    val loopkeyLockSerial: String? = null
)

/** A new registered guest called [name]. */
fun createUser(name: String) = User(isUser = true, name = name)
