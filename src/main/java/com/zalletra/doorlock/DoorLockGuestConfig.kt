/*
 * Describes a guest's stay for door-lock providers. Dates, room and device id are required, while
 * reservation, account and guest name default to null for implementers that lack them.
 */
package com.zalletra.doorlock

import org.threeten.bp.OffsetDateTime

/** The guest's stay as a door-lock provider needs it; the backend client sends all of it. */
interface DoorLockGuestConfig {
    val checkinDate: OffsetDateTime
    val checkoutDate: OffsetDateTime
    val room: String
    val deviceId: String
    val reservationNumber: String? get() = null
    val accountId: String? get() = null
    val guestName: String? get() = null
}
