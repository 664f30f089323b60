/*
 * Describes the door-lock state as one of five cases: disabled, needing setup with a lock and
 * guest config, ready with a lock, no check-in, or still being checked.
 */
package com.zalletra.doorlock.integration

import com.zalletra.doorlock.DoorLockGuestConfig
import com.zalletra.doorlock.DoorLockInterface

sealed class DoorLockStatus {
    object Disabled : DoorLockStatus() {

        /**
         * Prints only the class name, for example "Disabled", instead of the name plus a hash
         * code.
         */
        override fun toString() = javaClass.simpleName
    }

    data class NotSetup(val doorLock: DoorLockInterface, val guestConfig: DoorLockGuestConfig) :
        DoorLockStatus() {

        override fun toString() = "NotSetup(doorLock=$doorLock, guestConfig=$guestConfig)"
    }

    data class Ready(val doorLock: DoorLockInterface) : DoorLockStatus() {

        override fun toString() = "Ready(doorLock=$doorLock)"
    }

    object NoCheckin : DoorLockStatus() {

        override fun toString() = javaClass.simpleName
    }

    object CheckingStatus : DoorLockStatus() {

        override fun toString() = javaClass.simpleName
    }
}
