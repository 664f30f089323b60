/*
 * Builds the door-lock configuration from entity settings by reading the door-lock flag, backend
 * URL, tenant and optional Dormakaba values. It emits a backend config only when the flag is true
 * and the URL and tenant exist, and Disabled otherwise, inside an already-completed Single.
 */
package com.zalletra.doorlock.integration

import com.zalletra.app.DormakabaCredentials
import com.zalletra.app.EntitySettingsStatus

import io.reactivex.Single

object DoorLockConfigLoader {

    fun loadConfig(entitySettings: EntitySettingsStatus.EntitySettings): Single<DoorLockConfig> {
        val hasExternalDoorLocks = entitySettings.appConfig.hasDoorLock ?: false
        // A non-blank doorlock_url from the additional configs wins. Otherwise the app config's
        // backendNonius is used, trimmed and dropped if empty.
        val backendNoniusUrl = (entitySettings.additionalConfigs["doorlock_url"] as String?)
            ?.trim()?.takeIf { it.isNotEmpty() } ?: entitySettings.appConfig.backendNonius?.trim()
            ?.takeIf { it.isNotEmpty() }
        val noniusTenant = entitySettings.appConfig.noniusTenant

        val dormaKabaAdditionalSettings = (entitySettings.additionalConfigs["dormakaba_auth"] as String?)
            ?.trim()?.takeIf { it.isNotEmpty() }
        // Expected as three space-separated parts, the first one numeric
        val dormaKabaCredentials = dormaKabaAdditionalSettings
            ?.split(" ")
            ?.takeIf { it.size == 3 }
            ?.let {
               // The text is split on single spaces, so "42  a b" with a double space gives four
               // parts and is rejected. A non-numeric first part gives null credentials rather
               // than an error.
               it.component1().toLongOrNull()?.let { partnerId ->
                   DormakabaCredentials(
                       partnerId,
                       it.component2(),
                       it.component3()
                   )
               }
            }

        val dormakabaServerUrl = (entitySettings.additionalConfigs["dk_server_url"] as String?)
            ?.trim()?.takeIf { it.isNotEmpty() }

        return Single.just(
            (if (hasExternalDoorLocks && backendNoniusUrl != null && noniusTenant != null) {
                BackendDoorLockConfigJSON(
                    enabled = hasExternalDoorLocks,
                    url = backendNoniusUrl,
                    tenant = noniusTenant,
                    dormakabaCredentials = dormaKabaCredentials,
                    dormakabaServerUrl = dormakabaServerUrl
                ).convertIfOk()
            } else null) ?: DoorLockConfig.Disabled
        )
    }
}
