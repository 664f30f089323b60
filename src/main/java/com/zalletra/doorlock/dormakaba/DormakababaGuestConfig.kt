/*
 * Carries the stay dates, room, device id, reservation number, optional account id and guest name
 * for a Dormakaba lock.
 */
package com.zalletra.doorlock.dormakaba

import com.zalletra.doorlock.DoorLockGuestConfig

import org.threeten.bp.OffsetDateTime

data class DormakababaGuestConfig(
    override val checkinDate: OffsetDateTime,
    override val checkoutDate: OffsetDateTime,
    override val room: String,
    override val deviceId: String,
    override val reservationNumber: String,
    override val accountId: String?,
    override val guestName: String
): DoorLockGuestConfig
