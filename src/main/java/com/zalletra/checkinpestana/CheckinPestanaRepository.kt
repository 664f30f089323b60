/*
 * Connects the app to a Pestana cloud service for reservations and check-in, and tracks a login
 * state that outlives restarts. Settings go through refreshConfig into setConfig, which switches
 * state between Disabled and Enabled; Enabled carries the config and the api that the request
 * methods call. Check-ins found through the api are handed to the Nonius check-in repository
 * through saveValidatedUserAndCheckin. The login state lives in a BehaviorSubject: construction
 * restores it from the encrypted store, and updatePestanaCheckinState and checkOut later change it
 * on Dispatchers.Default.
 */
package com.zalletra.checkinpestana

import com.carlosefonseca.common.extensions.canLog
import com.carlosefonseca.common.extensions.logCompleted
import com.carlosefonseca.common.extensions.subscribeErrors
import com.carlosefonseca.common.extensions.vLogDisposed
import com.carlosefonseca.common.extensions.vLogSubscribe
import com.carlosefonseca.common.utils.Log
import com.google.gson.reflect.TypeToken
import com.zalletra.app.EntitySettingsStatus
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.checkinpestana.pestana.OnlineCheckInRequest
import com.zalletra.checkinpestana.pestana.PestanaLoginResponse
import com.zalletra.checkinpestana.pestana.Reservation
import com.zalletra.checkinpestana.pestana.ReservationStatus
import com.zalletra.checkinpestana.pestana.SearchByConfirmationNumberRequest
import com.zalletra.serializeutils.EncryptedJSONFileStore
import com.mutualmobile.androidkeystore.android.crypto.KeystoreCrypto
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.threeten.bp.LocalTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

class CheckinPestanaRepository : CheckinPestanaRepositoryInterface, CoroutineScope, KoinComponent {
    companion object {
        private val TAG = CheckinPestanaRepository::class.java.simpleName
    }

    // MARK: - Private Vars

    private val store: EncryptedJSONFileStore<CheckinPestanaState.LoggedIn> =
        EncryptedJSONFileStore<CheckinPestanaState.LoggedIn>(
            filename = "checkin_pestana_store",
            type = object : TypeToken<CheckinPestanaState.LoggedIn>() {}.type
        )

    // MARK: - CheckinPestanaRepositoryInterface

    override var state: PestanaRepositoryState = PestanaRepositoryState.Disabled

    /**
     * True only while setConfig has installed an Enabled state.
     */
    override val active: Boolean get() = state is PestanaRepositoryState.Enabled

    /**
     * Reads the subject's current value, which stays null until the restore in init delivers on
     * the main thread, so this is false until then.
     */
    override val loggedIn: Boolean get() = stateObs.value is CheckinPestanaState.LoggedIn

    override val enabledStateOrNull: PestanaRepositoryState.Enabled?
        get() = state as? PestanaRepositoryState.Enabled

    /**
     * Null whenever the repository is Disabled, and api below likewise.
     */
    private val config get() = (state as? PestanaRepositoryState.Enabled)?.config

    private val api get() = (state as? PestanaRepositoryState.Enabled)?.api

    /**
     * Nothing runs until the Completable is subscribed. A missing PESID entry disables the
     * repository, and a non-null value that is not a String fails the cast and errors the
     * Completable.
     */
    override fun refreshConfig(settings: EntitySettingsStatus.EntitySettings): Completable =
        Completable.fromCallable {
            val pesId =
                settings.additionalConfigs["PESID"] as String?
            val config = if (pesId != null) {
                PestanaCloudConfig(pesId)
            } else null
            setConfig(config)
        }

    /**
     * An equal config leaves the current Enabled state, and the api it holds, in place. A null
     * config always sets Disabled, even when it is already Disabled.
     */
    override fun setConfig(config: PestanaCloudConfig?) {
        if (config != null) {
            if (config != this.config) {
                Log.d(TAG, "NEW CONFIG: $config")
                state = PestanaRepositoryState.Enabled(config)
            }
        } else {
            state = PestanaRepositoryState.Disabled
        }
    }

    // --

    override val coroutineContext: CoroutineDispatcher = Dispatchers.Default

    /**
     * Created with no initial value, so subscribers get nothing until the first pushState.
     */
    private val subject: BehaviorSubject<CheckinPestanaState> by lazy {
        BehaviorSubject.create<CheckinPestanaState>()
    }

    override val demoReservationId: String? get() = config?.demoReservationNumber

    /**
     * The not-enabled exception is thrown when the method is called, not emitted through the
     * Single, so callers should check active first; the request methods below behave the same way.
     */
    override fun reservationStatus(reservation: String): Single<ReservationStatus> =
        (state as? PestanaRepositoryState.Enabled)?.api?.reservationStatus(
            reservation
        ) ?: throw IllegalArgumentException("$TAG is not Enabled!")

    /**
     * A response with null reservations becomes an empty list.
     */
    override fun getPestanaReservations(
        pestanaID: String,
        membershipNumber: String,
        confirmationNumber: String?
    ): Single<List<Reservation>> =
        (state as? PestanaRepositoryState.Enabled)?.api?.getPestanaReservations(
            pestanaID,
            membershipNumber,
            confirmationNumber
        )
            ?.map { it.reservations.orEmpty() }
            ?: throw IllegalArgumentException("$TAG is not Enabled!")

    override fun pestanaLogin(credentials: PestanaLoginCredentials): Single<PestanaLoginResponse> =
        (state as? PestanaRepositoryState.Enabled)?.api?.pestanaLogin(
            credentials.emailOrMembershipNumber,
            credentials.password
        )
            ?: throw IllegalArgumentException("$TAG is not Enabled!")

    override fun searchReservation(
        reservation: String,
        surname: String,
        hotelCode: String?
    ): Single<Reservation> =
        (state as? PestanaRepositoryState.Enabled)?.api?.searchInStayReservation(
            SearchByConfirmationNumberRequest(
                hotelCode,
                reservation,
                surname
            )
        ) ?: throw IllegalArgumentException("$TAG is not Enabled!")

    /**
     * Missing reservation number or guest throws before any request is made. Throws inside the
     * map, such as a null internalId or a null lastname, run after the response arrives and reach
     * the subscriber as errors of the Single.
     */
    override fun preCheckIn(
        reservation: Reservation,
        data: PesCheckinFieldsData
    ): Single<CheckinNoniusState.CheckedIn> =
        (state as? PestanaRepositoryState.Enabled)?.let {
            val reservationNumber = data.reservationNumber
                ?: throw IllegalArgumentException("Missing Reservation Number")
            val guest = data.guest ?: throw IllegalArgumentException("Missing Guest data")

            it.api.preCheckInReservation(
                OnlineCheckInRequest(
                    it.config.hotel,
                    reservationNumber,
                    guest,
                    data.comments,
                    data.accompanyGuests
                )
            ).map { response ->
                checkInRepo.saveValidatedUserAndCheckin(
                    null,
                    guest.title,
                    guest.name,
                    response.roomNumber?.toString(),
                    reservation.arrival?.let {
                        // A reservation date becomes 12:00 on that day in the device's zone, then
                        // that moment's offset; without an arrival date the current time is used.
                        ZonedDateTime.of(it, LocalTime.NOON, ZoneId.systemDefault())
                            .toOffsetDateTime()
                    } ?: OffsetDateTime.now(),
                    reservation.departure?.let {
                        // Without a departure date, checkout falls back to tomorrow at exactly
                        // 12:00:00 in the current offset.
                        ZonedDateTime.of(it, LocalTime.NOON, ZoneId.systemDefault())
                            .toOffsetDateTime()
                    } ?: OffsetDateTime.now().plusDays(1).withHour(12).withMinute(0)
                        .withSecond(0).withNano(0),
                    reservationNumber,
                    guest.lastname!!,
                    reservation.internalId
                        ?: throw IllegalStateException("Pestana Reservation internal ID is null!"),
                    "0",
                    null,
                    null,
                    null,
                    guest.phone
                )
            }
        }
            ?: throw IllegalArgumentException("$TAG is not Enabled!")

    /**
     * Resolved through Koin on first use; the properties below read it while the object is being
     * constructed.
     */
    private val checkInRepo: CheckinNoniusRepositoryInterface by inject()

    override val checkinStateObs: Observable<CheckinNoniusState> = checkInRepo.state

    /**
     * Emits only after both sources have emitted once, then true when the Pestana state is
     * anything but NoCheckin or Nonius is CheckedIn; share keeps one upstream subscription for all
     * observers.
     */
    override val loggedInOrCheckedInObs: Observable<Boolean> =
        Observables.combineLatest(stateObs, checkInRepo.state) { ciPState, ciNState ->
            ciPState !is CheckinPestanaState.NoCheckin || ciNState is CheckinNoniusState.CheckedIn
        }
            .share()

    /**
     * Runs synchronously and writes to the nonius argument, not the injected checkInRepo. Unlike
     * preCheckIn, the room comes from the reservation itself, so a reservation without one is
     * rejected.
     */
    override fun checkIn(
        nonius: CheckinNoniusRepositoryInterface,
        reservation: Reservation
    ): CheckinNoniusState.CheckedIn =
        if (state is PestanaRepositoryState.Enabled) {
            val reservationNumber = reservation.confirmationNumber
                ?: throw IllegalArgumentException("Missing Reservation Number")
            val guest = reservation.guest ?: throw IllegalArgumentException("Missing Guest data")
            val room = reservation.roomNumber ?: throw IllegalArgumentException("Missing Room")

            nonius.saveValidatedUserAndCheckin(
                null,
                guest.title,
                guest.name,
                room.toString(),
                reservation.arrival?.let {
                    ZonedDateTime.of(it, LocalTime.NOON, ZoneId.systemDefault())
                        .toOffsetDateTime()
                } ?: OffsetDateTime.now(),
                reservation.departure?.let {
                    ZonedDateTime.of(it, LocalTime.NOON, ZoneId.systemDefault())
                        .toOffsetDateTime()
                } ?: OffsetDateTime.now().plusDays(1).withHour(12).withMinute(0)
                    .withSecond(0).withNano(0),
                reservationNumber,
                guest.lastname!!,
                reservation.internalId
                    ?: throw IllegalStateException("Pestana Reservation internal ID is null!"),
                "0",
                null,
                null,
                null,
                guest.phone
            )
        } else throw IllegalArgumentException("$TAG is not Enabled!")

    /**
     * The store is cleared before NoCheckin is pushed, both on Dispatchers.Default; the caller
     * gets a Job, not a completion signal.
     */
    override fun checkOut(): Job = launch {
        store.clear()
        pushState(CheckinPestanaState.NoCheckin)
    }

    // MARK: - CheckinPestanaState Property

    override val stateObs: BehaviorSubject<CheckinPestanaState>
        get() = subject

    val keystoreCrypto: KeystoreCrypto by inject()

    /**
     * An empty store yields NoCheckin, so the subject always gets a first value once restore
     * finishes.
     */
    init {
        // Restores the persisted login state, falling back to NoCheckin
        var restore = store.readMaybe()
            .cast(CheckinPestanaState::class.java)
            .defaultIfEmpty(CheckinPestanaState.NoCheckin)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { pushState(it) }
        // The subscribe and dispose logging hooks are attached only when canLog is set.
        if (canLog) {
            restore = restore.doOnSubscribe { vLogSubscribe(TAG, "init") }
        }
        if (canLog) {
            restore = restore.doOnDispose { vLogDisposed(TAG, "init") }
        }
        // The emitted value is ignored here because doOnSuccess has already pushed it; errors go
        // to subscribeErrors and do not reach callers.
        restore.subscribe(Functions.emptyConsumer(), subscribeErrors(TAG, "init"), logCompleted(TAG, "init"))
    }

    /**
     * The new state is emitted before it is written, both under the store's lock so that updates
     * close together leave the subject and the file agreeing. Only LoggedIn is persisted, and any
     * other state passes null to the store.
     */
    override fun updatePestanaCheckinState(state: CheckinPestanaState): Job = launch {
        synchronized(store) {
            pushState(state)
            store.write(state as? CheckinPestanaState.LoggedIn)
        }
    }

    /**
     * Each state change, whether restored, updated or cleared, reaches observers through this
     * single call.
     */
    private fun pushState(s: CheckinPestanaState) = subject.onNext(s)
}
