/*
 * A Dormakaba lock backed by the door-lock backend and DormakabaSDKWrapper. setup gets the setup's
 * invitation, creates a key, waits until the key has a credential, and then hands the token and
 * config to the wrapper's enabled state machine. openDoor activates the card and waits for the
 * first status that is not READY or UNKNOWN. It maps UNLOCKED to true and REJECTED to false, and
 * throws IllegalStateException with the status value for any other status.
 */
package com.zalletra.doorlock.dormakaba

import com.zalletra.doorlock.DoorLockGuestConfig
import com.zalletra.doorlock.DoorLockInterface
import com.zalletra.doorlock.backend.BackendApiClient
import com.zalletra.doorlock.backend.BackendStoreInterface
import com.zalletra.doorlock.dormakaba.DormakabaUtils.LockStatus
import io.reactivex.Completable
import io.reactivex.Single

/** Dormakaba: the backend's setup id is the LEGIC registration token; its key is deployed through the wrapper's state machine. */
class DormakabaWithBackendDoorLock(
    private val backendApi: BackendApiClient,
    private val guestConfig: DoorLockGuestConfig,
    private val wrapper: DormakabaSDKWrapper,
    private val store: BackendStoreInterface
) : DoorLockInterface {

    /**
     * Returns the wrapper's readiness Single unchanged.
     */
    override fun isSetup(): Single<Boolean> = wrapper.isMobileKeyReady

    /**
     * If the create step fails with MissingInvitationId, it keeps polling the setup whose id is
     * already in the store. Any other error passes through.
     */
    override fun setup(): Completable = wrapper.getInvitationIdFromCreate(backendApi, guestConfig, store)
        .onErrorResumeNext { e: Throwable ->
            if (e is BackendApiClient.MissingInvitationId) backendApi.retryGetSetupUntilInvitationId(store.setupId.toString()) else Single.error(e)
        }
        .flatMap { backendApi.createKey(guestConfig) }
        .flatMap { backendApi.retryGetKeyUntilCredentialId(it.id.toString()) }
        .flatMapCompletable {
            // These assignments run when the key's credential arrives and before
            // enabledStateMachine is read, so the wrapper has the token, client and stay when its
            // state machine is taken.
            store.keyId = it.id
            // The backend setup id, as text, becomes the credential token.
            wrapper.credentialToken = store.setupId.toString()
            wrapper.backendApi = backendApi
            wrapper.guestConfig = guestConfig
            wrapper.enabledStateMachine
        }

    /** Activates the key and waits for the lock's answer. */
    override fun openDoor(): Single<Boolean> = Completable.fromAction { wrapper.activateCardDorkomaba() }
        .andThen(wrapper.lockStatusSubject.filter { it != LockStatus.READY && it != LockStatus.UNKNOWN }.firstOrError())
        .map { if (it == LockStatus.UNLOCKED || it == LockStatus.REJECTED) it == LockStatus.UNLOCKED else throw IllegalStateException(it.value) }

    override fun toString() = "DormakabaWithBackendDoorLock(room=${guestConfig.room})"
}
