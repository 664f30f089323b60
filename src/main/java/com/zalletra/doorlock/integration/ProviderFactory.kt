/*
 * Builds the door lock implementation for a provider value and wires it to the backend client, the
 * guest configuration and, for SDK-based providers, a vendor SDK wrapper. Each factory makes one
 * BackendApiClient and shares it with every lock it creates. Each makeDoorLock call makes a new
 * BackendStore and SDK wrapper from the stored application context.
 */
package com.zalletra.doorlock.integration

import com.assaabloy.mobilekeys.api.MobileKeysException
import com.carlosefonseca.common.CFApp
import com.zalletra.app.AppObservables
import com.zalletra.app.Server
import com.zalletra.doorlock.DoorLockGuestConfig
import com.zalletra.doorlock.DoorLockInterface
import com.zalletra.doorlock.assaabloy.AssaAbloySDKWrapper
import com.zalletra.doorlock.assaabloy.AssaAbloyWithBackendDoorLock
import com.zalletra.doorlock.backend.BackendApiClient
import com.zalletra.doorlock.backend.BackendConfig
import com.zalletra.doorlock.backend.BackendStore
import com.zalletra.doorlock.dormakaba.DormakabaRegistrationConfigs
import com.zalletra.doorlock.dormakaba.DormakabaSDKWrapper
import com.zalletra.doorlock.dormakaba.DormakabaWithBackendDoorLock
import com.zalletra.doorlock.jwm.JWMWithBackendDoorLock
import com.zalletra.doorlock.loopkey.LoopKeyDoorLock
import com.zalletra.doorlock.loopkey.LoopKeyGuestConfig
import com.zalletra.doorlock.salto.SaltoSDKWrapper
import com.zalletra.doorlock.salto.SaltoWithBackendDoorLock

internal class ProviderFactory(private val backendConfig: BackendConfig, private val guestConfig: DoorLockGuestConfig) {
    /**
     * Built once from backendConfig and handed to every backend-backed lock this factory returns.
     */
    private val backendApi = BackendApiClient(backendConfig)

    /** Create a DoorLockInterface based on the provider */
    @Throws(MobileKeysException::class)
    fun makeDoorLock(provider: DoorLockProviders): DoorLockInterface {

        val context = CFApp.storedContext
        // A new store is made on each call, and for Dormakaba the same instance goes to both the
        // SDK wrapper and the lock.
        val backend = BackendStore(context)

        // The when is used as an expression over the enum, so a new provider value will not
        // compile until it has a branch here.
        return when (provider) {
            DoorLockProviders.ASSA_ABLOY -> AssaAbloyWithBackendDoorLock(backendApi, guestConfig, AssaAbloySDKWrapper(CFApp.storedContext), backend)
            DoorLockProviders.SALTO -> SaltoWithBackendDoorLock(backendApi, guestConfig, SaltoSDKWrapper(CFApp.storedContext), backend)
            DoorLockProviders.DORMAKABA -> DormakabaWithBackendDoorLock(backendApi, guestConfig, DormakabaSDKWrapper(CFApp.storedContext, getDormakabaRegistrationConfigs(backendConfig), backend), backend)
            DoorLockProviders.JWM -> JWMWithBackendDoorLock(backendApi, guestConfig, backend)
            // LoopKey uses backendConfig.url directly and needs guestConfig to be a
            // LoopKeyGuestConfig; any other type makes this cast throw ClassCastException.
            DoorLockProviders.LOOPKEY -> LoopKeyDoorLock(backendConfig.url, guestConfig as LoopKeyGuestConfig)
        }
    }

    private fun getDormakabaRegistrationConfigs(backendConfig: BackendConfig): DormakabaRegistrationConfigs {
        val dormakabaCredentials = backendConfig.dormakabaCredentials
        // With stored credentials, the full login settings are passed. Otherwise only the server
        // URL is passed, with a flag that is false only when the build targets Server.Prod.
        return if (dormakabaCredentials != null) {
            DormakabaRegistrationConfigs(
                mobileAppId = dormakabaCredentials.mobileAppId,
                techUserEmail = dormakabaCredentials.techUser,
                techUserPassword = dormakabaCredentials.techPassword,
                urlTemplateReplacement = backendConfig.dormakabaServerUrl
            )
        } else {
            // Non-production builds use the test environment
            DormakabaRegistrationConfigs(backendConfig.dormakabaServerUrl, !(AppObservables.build.server == Server.Prod))
        }
    }

}
