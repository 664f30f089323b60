/*
 * Implements the door lock for Assa Abloy by combining the backend client, which creates setups
 * and keys, with the SDK wrapper, which holds the endpoint and scans for readers. setup skips the
 * endpoint step when the endpoint is already complete, but it always creates a new key. The setup
 * and key ids go to the store as they are created. The polled setup must carry an invitationId, or
 * the !! throws.
 */
package com.zalletra.doorlock.assaabloy

import com.zalletra.doorlock.DoorLockGuestConfig
import com.zalletra.doorlock.DoorLockInterface
import com.zalletra.doorlock.backend.BackendApiClient
import com.zalletra.doorlock.backend.BackendStoreInterface
import io.reactivex.Completable
import io.reactivex.Single

/** Assa Abloy mobile keys: the endpoint is set up with the backend's invitation id, the key comes with an endpoint update. */
class AssaAbloyWithBackendDoorLock(
    private val backendApi: BackendApiClient,
    private val guestConfig: DoorLockGuestConfig,
    private val wrapper: AssaAbloySDKWrapper,
    private val store: BackendStoreInterface
) : DoorLockInterface {

    /**
     * Reads the SDK key status when the Single is subscribed, not when it is built.
     */
    override fun isSetup(): Single<Boolean> = Single.fromCallable { wrapper.checkMobileKeyStatus() == AssaAbloySDKWrapper.KeyStatus.READY }

    /** Sets the endpoint up unless it is, then asks the backend for the key and updates the endpoint until it holds it. */
    override fun setup(): Completable =
        (if (wrapper.mobileKeys.isEndpointSetupComplete) Completable.complete()
        else backendApi.createSetup(guestConfig)
            .flatMap { store.setupId = it.id; backendApi.retryGetSetupUntilInvitationId(it.id.toString()) }
            .flatMap { wrapper.endpointSetup(it.invitationId!!) }
            .ignoreElement())
            .andThen(backendApi.createKey(guestConfig))
            .flatMap { store.keyId = it.id; backendApi.retryGetKeyUntilCredentialId(it.id.toString()) }
            .flatMap { wrapper.updateEndpointAndCheckIfReady() }
            .ignoreElement()

    /**
     * Any status other than Unlocked, Rejected included, gives false.
     */
    override fun openDoor(): Single<Boolean> = wrapper.scan.map { it == AssaAbloySDKWrapper.LockStatus.Unlocked }

    override fun toString() = "AssaAbloyWithBackendDoorLock(room=${guestConfig.room})"
}
