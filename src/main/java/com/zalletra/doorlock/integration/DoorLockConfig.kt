/*
 * Models the door-lock setup either as Disabled, whose enabled is always false, or as a backend
 * configuration that carries a BackendConfig and optional Dormakaba details.
 */
package com.zalletra.doorlock.integration

import com.zalletra.app.DormakabaCredentials
import com.zalletra.doorlock.backend.BackendConfig

sealed class DoorLockConfig(open val enabled: Boolean) {

    object Disabled : DoorLockConfig(enabled = false) {
        /**
         * Gives the singleton a readable fixed name in logs instead of the default class-and-hash
         * text.
         */
        override fun toString(): String {
            return "DoorLockConfig.Disabled"
        }
    }

    data class BackendDoorLockConfig(
        override val enabled: Boolean = true,
        val backendConfig: BackendConfig,
        val dormakabaCredentials: DormakabaCredentials? = null,
        val dormakabaServerUrl: String? = null
    ) : DoorLockConfig(enabled)
}
