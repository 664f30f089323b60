/*
 * Builds the lock-specific guest configuration from the guest's check-in data and the stored
 * device data. makeGuestConfig picks the config class by provider. Every branch takes the stay
 * dates and room from checkinData, and throws IllegalArgumentException with NO_ROOM_MSG when the
 * room is null. Most branches add storedData.deviceId. Dormakaba also passes the reservation,
 * account id and guest name. LoopKey instead wraps the check-in lock serial and room pin in
 * LoopKeyCredentialInfo.
 */
package com.zalletra.doorlock.integration

import com.zalletra.checkinnonius.CheckinData
import com.zalletra.doorlock.DoorLockGuestConfig
import com.zalletra.doorlock.assaabloy.AssaAbloyGuestConfig
import com.zalletra.doorlock.dormakaba.DormakababaGuestConfig
import com.zalletra.doorlock.integration.DoorLockProviders.*
import com.zalletra.doorlock.jwm.JWMGuestConfig
import com.zalletra.doorlock.loopkey.LoopKeyCredentialInfo
import com.zalletra.doorlock.loopkey.LoopKeyGuestConfig
import com.zalletra.doorlock.salto.SaltoGuestConfig

class GuestConfigFactory(private val checkinData: CheckinData, private val storedData: DoorLockManagerData) {

    /**
     * The when is used as an expression with no else branch, so it must cover every
     * DoorLockProviders value; a new value needs its own branch here.
     */
    fun makeGuestConfig(provider: DoorLockProviders): DoorLockGuestConfig {
        return when (provider) {
            ASSA_ABLOY -> AssaAbloyGuestConfig(
                    checkinData.checkinDate,
                    checkinData.checkoutDate,
                    checkinData.room ?: throw IllegalArgumentException(NO_ROOM_MSG),
                    storedData.deviceId
            )
            SALTO -> SaltoGuestConfig(
                    checkinData.checkinDate,
                    checkinData.checkoutDate,
                    checkinData.room ?: throw IllegalArgumentException(NO_ROOM_MSG),
                    storedData.deviceId
            )
            DORMAKABA -> DormakababaGuestConfig(
                    checkinData.checkinDate,
                    checkinData.checkoutDate,
                    checkinData.room ?: throw IllegalArgumentException(NO_ROOM_MSG),
                    storedData.deviceId,
                    checkinData.reservation,
                    checkinData.accountId,
                    checkinData.name
            )
            LOOPKEY -> LoopKeyGuestConfig(
                    checkinData.checkinDate,
                    checkinData.checkoutDate,
                    checkinData.room ?: throw IllegalArgumentException(NO_ROOM_MSG),
                    LoopKeyCredentialInfo(
                            checkinData.loopkeyLockSerial,
                            null,
                            null,
                            checkinData.loopkeyRoomPin
                    )
            )
            JWM -> JWMGuestConfig(
                    checkinData.checkinDate,
                    checkinData.checkoutDate,
                    checkinData.room ?: throw IllegalArgumentException(NO_ROOM_MSG),
                    storedData.deviceId
            )
        }
    }

    companion object {
        /**
         * Message of the IllegalArgumentException thrown by any branch when checkinData.room is
         * null.
         */
        const val NO_ROOM_MSG = "There's no room!"
    }

}
