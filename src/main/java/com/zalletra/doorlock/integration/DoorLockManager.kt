/*
 * Works out the door-lock status from two inputs, the entity config with its provider and the
 * check-in state, and exposes it as stateObs. setup and openDoor then act on the lock held in that
 * status. The status goes from Disabled or NoCheckin to CheckingStatus and then to Ready or
 * NotSetup, and setup moves NotSetup to Ready. The subscription starts in the constructor and
 * lasts as long as the manager, and a private await connects Rx Singles to coroutines.
 */
package com.zalletra.doorlock.integration

import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.utils.Log
import com.zalletra.app.EntitySettingsStatus
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.doorlock.DoorLockGuestConfig
import com.zalletra.doorlock.loopkey.LoopKeyGuestConfig
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.Completable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Turns the entity's door-lock configuration and the guest's stay into a door lock of the entity's provider. */
class DoorLockManager : KoinComponent {
    companion object {
        private val TAG = DoorLockManager::class.java.simpleName

        /** The entity setting (in additionalConfigs) naming the provider, a DoorLockProviders name. */
        const val PROVIDER_SETTING = "doorlock_provider"
    }

    private val checkinManager: CheckinNoniusRepositoryInterface by inject()
    /**
     * Starts as Disabled with no provider, so the status is Disabled until refreshConfig gives a
     * config. It is declared before stateSubscription because property initializers run in order.
     */
    private val config = BehaviorSubject.createDefault<Pair<DoorLockConfig, DoorLockProviders?>>(DoorLockConfig.Disabled to null)
    private val state = BehaviorSubject.createDefault<DoorLockStatus>(DoorLockStatus.Disabled)
    /**
     * Set as a side effect of each status computation, so getRoomPin follows the last stay a lock
     * was built for.
     */
    private var guestConfig: DoorLockGuestConfig? = null

    /**
     * JvmName stops this property's Java getter from clashing with getStateObs below.
     */
    val stateObs: Observable<DoorLockStatus> @JvmName("stateObs") get() = state

    fun getStateObs(): Observable<DoorLockStatus> = state

    /**
     * distinctUntilChanged skips a pair equal to the previous one. switchMap drops an unfinished
     * status check when either input changes, so an old isSetup answer cannot overwrite a newer
     * status. An error in this chain ends the stream.
     */
    private val stateSubscription = Observables.combineLatest(config, checkinManager.state)
        .distinctUntilChanged()
        .switchMap { (c, checkin) -> status(c.first, c.second, checkin) }
        .subscribe({ Log.d(TAG, "state: $it"); state.onNext(it) }, { Log.e(TAG, "state failed", it) })

    /**
     * For example, an enabled BackendDoorLockConfig with a provider, but a guest who is not
     * CheckedIn, gives NoCheckin without building a lock.
     */
    private fun status(config: DoorLockConfig, provider: DoorLockProviders?, checkin: CheckinNoniusState): Observable<DoorLockStatus> = when {
        config !is DoorLockConfig.BackendDoorLockConfig || !config.enabled || provider == null -> Observable.just(DoorLockStatus.Disabled)
        checkin !is CheckinNoniusState.CheckedIn -> Observable.just(DoorLockStatus.NoCheckin)
        else -> Single.fromCallable {
            // Runs on subscription. A failure here, while building the lock or in isSetup, becomes
            // Disabled through onErrorReturn below.
            val guest = GuestConfigFactory(checkin.checkinData, DoorLockManagerData.load(CFApp.storedContext)).makeGuestConfig(provider)
            guestConfig = guest
            // The guest is kept with the lock because NotSetup needs both.
            guest to ProviderFactory(config.backendConfig, guest).makeDoorLock(provider)
        }
            .flatMap { (guest, lock) -> lock.isSetup().map<DoorLockStatus> { if (it) DoorLockStatus.Ready(lock) else DoorLockStatus.NotSetup(lock, guest) } }
            .onErrorReturn { Log.w(TAG, "No door lock for $checkin", it); DoorLockStatus.Disabled }
            .toObservable().startWith(DoorLockStatus.CheckingStatus)
    }

    /** Takes the entity's door-lock [config] and the provider its [PROVIDER_SETTING] names. */
    fun refreshConfig(config: DoorLockConfig, settings: EntitySettingsStatus.EntitySettings): Completable = Completable.fromAction {
        val name = (settings.additionalConfigs[PROVIDER_SETTING] as String?)?.trim()
        // The match ignores case and surrounding spaces, so "  abc " matches an entry named ABC. A
        // missing or unknown name gives null, which status turns into Disabled.
        this.config.onNext(config to DoorLockProviders.values().firstOrNull { it.name.equals(name, true) })
    }

    /** Sets the NotSetup lock up, then it is Ready; fails with the lock's error. */
    suspend fun setup() {
        // Throws IllegalStateException before doing anything unless the current status is
        // NotSetup.
        val status = state.value as? DoorLockStatus.NotSetup ?: throw IllegalStateException("Nothing to set up: ${state.value}")
        // toSingleDefault lets the Completable use the Single await. A setup error is rethrown
        // here and state is left unchanged.
        status.doorLock.setup().toSingleDefault(Unit).await()
        // Pushed directly to state, and the combined stream replaces it the next time the config
        // or the check-in changes.
        state.onNext(DoorLockStatus.Ready(status.doorLock))
    }

    /** Opens the door of the Ready lock: true when it opened. */
    suspend fun openDoor(): Boolean =
        (state.value as? DoorLockStatus.Ready ?: throw IllegalStateException("Door lock not ready: ${state.value}")).doorLock.openDoor().await()

    /**
     * config always holds a value because of its default, so !! does not throw here. Null means no
     * known provider.
     */
    fun getDoorLockProvider(): DoorLockProviders? = config.value!!.second

    /** The room PIN the stay gives, for the locks that have one (LoopKey). */
    fun getRoomPin(): String? = (guestConfig as? LoopKeyGuestConfig)?.credentialInfo?.roomPin

    /**
     * Suspends until the Single succeeds or fails, then resumes with its value or throws its
     * error.
     */
    private suspend fun <T : Any> Single<T>.await(): T = suspendCancellableCoroutine { c ->
        val d = subscribe({ c.resume(it) }, { c.resumeWithException(it) })
        // Cancelling the coroutine disposes the subscription, which stops the Rx work underneath.
        c.invokeOnCancellation { d.dispose() }
    }
}
