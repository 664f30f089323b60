/*
 * Opens a JWM door with a key that the backend makes. Setup creates the key, polls until the
 * backend gives it a credential id, and saves its id to the store. Opening fetches that key again
 * and passes its extended key data and the stay dates to the registered open-door screen. The
 * store's key id is the only state, so isSetup turns true only after setup has finished.
 */
package com.zalletra.doorlock.jwm

import com.zalletra.doorlock.DoorLockGuestConfig
import com.zalletra.doorlock.DoorLockInterface
import com.zalletra.doorlock.backend.BackendApiClient
import com.zalletra.doorlock.backend.BackendStoreInterface
import com.zalletra.doorlock.integration.jwm.JWMOpenDoorCallbackInterface
import io.reactivex.Completable
import io.reactivex.Single
import org.threeten.bp.format.DateTimeFormatter

/** JWM: the backend's key carries the key data, short key and the lock's Bluetooth name; the open-door screen opens with them. */
class JWMWithBackendDoorLock(
    private val backendApi: BackendApiClient,
    private val guestConfig: DoorLockGuestConfig,
    private val store: BackendStoreInterface
) : DoorLockInterface {

    override fun isSetup(): Single<Boolean> = Single.just(store.keyId != null)

    override fun setup(): Completable = backendApi.createKey(guestConfig)
        .flatMap { backendApi.retryGetKeyUntilCredentialId(it.id.toString()) }
        .doOnSuccess { store.keyId = it.id }
        .ignoreElement()

    override fun openDoor(): Single<Boolean> = backendApi.getKey(store.keyId.toString()).flatMap { key ->
        val screen = JWMOpenDoorCallbackInterface.current ?: throw IllegalStateException("No open-door screen")
        val extended = key.extended ?: throw IllegalStateException("The key has no key data")
        // Missing key fields are passed on as empty strings.
        screen.openDoor(extended.key_data_hex.orEmpty(), extended.short_key_data_hex.orEmpty(), extended.bluetooth_name.orEmpty(),
            DATE.format(guestConfig.checkinDate), DATE.format(guestConfig.checkoutDate))
    }

    override fun toString() = "JWMWithBackendDoorLock(room=${guestConfig.room})"

    companion object {
        /**
         * Gives seconds precision with a space between date and time, and drops the offset, so the
         * OffsetDateTime's own wall-clock time is sent.
         */
        private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
