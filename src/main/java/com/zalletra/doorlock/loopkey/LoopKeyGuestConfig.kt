/*
 * Describes a stay whose lock is named by a serial and a PIN instead of a device. The guest config
 * carries this credential info and reports an empty device id.
 */
package com.zalletra.doorlock.loopkey

import com.zalletra.doorlock.DoorLockGuestConfig
import org.threeten.bp.OffsetDateTime

/** The LoopKey lock of the guest's room: its serial and the room PIN. */
data class LoopKeyCredentialInfo(val lockSerial: String?, val lockId: String?, val userId: String?, val roomPin: String?)

/** A LoopKey stay: no device id, the lock is reached through the LoopKey cloud. */
data class LoopKeyGuestConfig(
    override val checkinDate: OffsetDateTime,
    override val checkoutDate: OffsetDateTime,
    override val room: String,
    val credentialInfo: LoopKeyCredentialInfo
) : DoorLockGuestConfig {
    override val deviceId get() = ""
}
