/*
 * Holds raw backend door-lock settings and turns them into a DoorLockConfig.BackendDoorLockConfig
 * only when both url and tenant are non-null; otherwise convertIfOk yields null.
 */
package com.zalletra.doorlock.integration

import com.zalletra.app.DormakabaCredentials
import com.zalletra.doorlock.backend.BackendConfig

data class BackendDoorLockConfigJSON(
    val enabled: Boolean = true,
    val url: String? = null,
    val tenant: String? = null,
    val dormakabaCredentials: DormakabaCredentials? = null,
    val dormakabaServerUrl: String? = null,
) {
    fun convertIfOk(): DoorLockConfig.BackendDoorLockConfig? {
        return if (url != null && tenant != null) {
            // The Dormakaba values are passed inside BackendConfig, so this object's own Dormakaba
            // fields keep their null defaults.
            DoorLockConfig.BackendDoorLockConfig(
                enabled = enabled,
                backendConfig = BackendConfig(url, tenant, dormakabaCredentials, dormakabaServerUrl)
            )
        } else null
    }
}
