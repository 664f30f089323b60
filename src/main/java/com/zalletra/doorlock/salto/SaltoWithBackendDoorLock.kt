/*
 * Sets up and opens a lock whose key is kept by SaltoSDKWrapper. Setup runs in strict order: it
 * creates a backend setup, creates a key, then polls until the key has a credential id, saving the
 * setup and key ids to the store along the way. It finally hands the credential id to the wrapper.
 * isSetup and openDoor ask only the wrapper, never the store.
 */
package com.zalletra.doorlock.salto

import com.zalletra.doorlock.DoorLockGuestConfig
import com.zalletra.doorlock.DoorLockInterface
import com.zalletra.doorlock.backend.BackendApiClient
import com.zalletra.doorlock.backend.BackendStoreInterface
import io.reactivex.Completable
import io.reactivex.Single

/** Salto: after the backend setup, the key's credential id is the key the Salto SDK keeps and opens with. */
class SaltoWithBackendDoorLock(
    private val backendApi: BackendApiClient,
    private val guestConfig: DoorLockGuestConfig,
    private val wrapper: SaltoSDKWrapper,
    private val store: BackendStoreInterface
) : DoorLockInterface {

    override fun isSetup(): Single<Boolean> = Single.fromCallable { wrapper.hasKey() }

    override fun setup(): Completable = backendApi.createSetup(guestConfig)
        .flatMap { store.setupId = it.id; backendApi.createKey(guestConfig) }
        .flatMap { store.keyId = it.id; backendApi.retryGetKeyUntilCredentialId(it.id.toString()) }
        .flatMapCompletable { wrapper.saveKey(it.credentialId!!) }

    override fun openDoor(): Single<Boolean> = wrapper.openDoor()

    override fun toString() = "SaltoWithBackendDoorLock(room=${guestConfig.room})"
}
