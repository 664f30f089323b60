package com.zalletra.checkinnonius

import com.zalletra.guestassistant.user.User
import org.threeten.bp.OffsetDateTime

/** The checked-in guest's stay; [timestamp], when set, is when it was last validated. */
data class CheckinData(
    val name: String,
    val room: String?,
    val checkinDate: OffsetDateTime,
    val checkoutDate: OffsetDateTime,
    val reservation: String,
    val reservationName: String,
    val internalReservation: String,
    val reservationId: Int?,
    val accountId: String?,
    val loopkeyRoomPin: String?,
    val loopkeyLockSerial: String?,
    val timestamp: OffsetDateTime? = null
)

/** The stay held by a validated [user]. */
fun asCheckinData(user: User) = CheckinData(
    user.name.orEmpty(), user.room, user.arrivalDate!!, user.checkOutDate!!, user.reservationNumber.orEmpty(),
    user.reservationName.orEmpty(), user.backendReservationNumber.orEmpty(), user.reservationId, user.accountId,
    user.loopkeyRoomPin, user.loopkeyLockSerial
)

/** What the guest last typed in the check-in dialog. */
data class CheckinFieldsData(val name: String? = null, val reservation: String? = null, val room: String? = null)
