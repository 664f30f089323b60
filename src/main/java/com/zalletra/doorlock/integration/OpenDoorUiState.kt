/*
 * The three states the open-door screen renders: scanning, success, or an error carrying its
 * message.
 */
package com.zalletra.doorlock.integration

/** What the open-door screen shows. */
sealed class OpenDoorUiState {
    /** Looking for the door; [holdToLock] asks to hold the phone at the lock, [roomPin] is the room's PIN if any. */
    data class Scanning(val holdToLock: Boolean, val roomPin: String?) : OpenDoorUiState()

    /**
     * An object, so every Success is the same instance.
     */
    object Success : OpenDoorUiState()

    /**
     * The message is shown as it is and makes the retry button appear.
     */
    data class Error(val message: String) : OpenDoorUiState()
}
