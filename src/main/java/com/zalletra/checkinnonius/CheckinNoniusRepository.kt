/*
 * Connects a guest's reservation to the Nonius cloud backend and turns the result into check-in
 * state. `refreshConfig` builds the config and API client that every later call reads. `checkIn`,
 * `validateReservationWithBackend`, `saveCheckin` and `checkStayUpdates` authenticate with the
 * backend, compare the returned room and reservation number against what the guest entered, and
 * store a validated user through the user repository. The state subject is fed only by the init
 * subscription, which maps user updates to `CheckedIn` or `NoCheckin`. Timers, periodic
 * re-authentication and hub checks call `checkoutCR` once a stay is no longer found.
 */
package com.zalletra.checkinnonius

import android.content.Intent
import com.carlosefonseca.common.extensions.CFDuration
import com.carlosefonseca.common.extensions.debugLog
import com.carlosefonseca.common.extensions.mapNotNull
import com.carlosefonseca.common.extensions.subscribeErrors
import com.carlosefonseca.common.extensions.subscribeLogs
import com.carlosefonseca.common.utils.Log
import com.google.gson.reflect.TypeToken
import com.zalletra.app.ActivityLifecycle
import com.zalletra.app.AppStuff
import com.zalletra.app.ConnectedToRequiredWiFi
import com.zalletra.app.EntityConfig
import com.zalletra.app.EntitySettingsStatus
import com.zalletra.app.FlutterStateManager
import com.zalletra.app.NetworkObservable
import com.zalletra.app.t
import com.zalletra.checkinpestana.CheckinPestanaRepositoryInterface
import com.zalletra.checkinpestana.PesCheckinFieldsData
import com.zalletra.checkinpestana.pestana.Reservation
import com.zalletra.guestassistant.CheckoutRequestState
import com.zalletra.guestassistant.CheckoutStatus
import com.zalletra.guestassistant.user.UserRepositoryInterface
import com.zalletra.guestassistant.user.createUser
import com.zalletra.home.HomeActivity
import com.zalletra.hub.HubAuthenticationResponse
import com.zalletra.serializeutils.JSONFileStore
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.zipWith
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoField

/**
 * Keeps one config and one API client at a time; `refreshConfig` replaces them, so calls made
 * before the first refresh use the default `NoniusCloudConfig`.
 */
class CheckinNoniusRepository : CheckinNoniusRepositoryInterface, CoroutineScope, KoinComponent {

    companion object {
        private val TAG = CheckinNoniusRepository::class.java.simpleName
    }

    /**
     * Carries the backend's list of stays together with the values the guest entered. This lets
     * `saveCheckin` later compare a chosen stay against the original room and reservation numbers.
     * `backendReservationNumber` is the number actually sent to the backend, which may be a
     * Pestana internal id.
     */
    data class CustomStayObject(
        val stays: List<HubAuthenticationResponse>? = null,
        val reservationName: String? = null,
        val reservationNumber: String? = null,
        val backendReservationNumber: String? = null,
        val roomNumber: String? = null
    )

    /**
     * Both repositories are resolved lazily through Koin on first access, so a missing definition
     * fails at that first use rather than at construction.
     */
    private val userRepo by inject<UserRepositoryInterface>()
    private val pestanaRepo by inject<CheckinPestanaRepositoryInterface>()

    /**
     * Holds the subscription made by `activateStayValidation`; it is disposed and replaced on each
     * activation.
     */
    var stayValidationDisposable: Disposable? = null
    /**
     * A cancelled `java.util.Timer` cannot schedule again, so this field is set to null on cancel
     * and a new Timer is created for each schedule.
     */
    var stayValidationCheckoutTimer: Timer? = null

    /**
     * Replaced only by `refreshConfig`; the API client carries its own copy, which some methods
     * read as `api.config` instead.
     */
    override var config: NoniusCloudConfig = NoniusCloudConfig()
        private set
    private var api: NoniusCloudApiClient = NoniusCloudApiClient()

    /**
     * Stored under the class's canonical name as its key; `reset` and `resetCR` clear it.
     */
    override val checkinFieldsStore: JSONFileStore<CheckinFieldsData> =
        JSONFileStore<CheckinFieldsData>(
            CheckinFieldsData::class.java.canonicalName!!,
            object : TypeToken<CheckinFieldsData>() {}.type
        )

    override val coroutineContext: CoroutineDispatcher
        get() = Dispatchers.Default

    /**
     * Starts as `NoCheckin`, so new subscribers always get a current value at once; `isCheckedIn`
     * and `checkIn`'s precondition read its value synchronously.
     */
    val subject: BehaviorSubject<CheckinNoniusState> by lazy { BehaviorSubject.createDefault(CheckinNoniusState.NoCheckin) }

    /**
     * Exposes the same subject as a read-only `Observable`, so callers cannot push states through
     * it.
     */
    override val state: Observable<CheckinNoniusState> by lazy { subject }

    /**
     * Reads only the latest value, with no subscription; it changes once `pushState` runs from the
     * init subscription.
     */
    override val isCheckedIn: Boolean get() = subject.value is CheckinNoniusState.CheckedIn

    /**
     * Reads `config.requiresWiFi` at call time, so a later `refreshConfig` affects only streams
     * created after it.
     */
    private fun isConnectedToWiFi(): Observable<ConnectedToRequiredWiFi> =
        NetworkObservable.isConnectedToWifi(config.requiresWiFi)

    /**
     * True only for `Connected`; both `NotConnected` and `Unknown` map to false.
     */
    override val hasRequirements: Observable<Boolean>
        get() = isConnectedToWiFi().map { it == ConnectedToRequiredWiFi.Connected }

    /**
     * Built once when the repository is constructed. The required WiFi networks are read on each
     * subscription and config.url when each WiFi status arrives, so both come from the config
     * current at that moment. The Completable completes on the first successful ping.
     */
    override val waitForRequirements: Completable =
        Observable.defer { isConnectedToWiFi() }
            .debugLog(TAG, "waitForRequirements-isConnectedToWiFi")
            .switchMapSingle {
                // `switchMapSingle` drops the ping in progress whenever a new WiFi status arrives,
                // so only the newest status decides.
                when (it) {
                    // On a required network, retries are limited: the sixth failure ends the
                    // Completable with that error.
                    ConnectedToRequiredWiFi.Connected -> {
                        NetworkObservable
                            .ping(config.url)
                            .retryWhen { attempts: Flowable<Throwable> ->
                                // Increasing delays, then give up with the last error
                                val delays = Flowable.fromIterable(longArrayOf(1L, 2L, 3L, 4L, 5L).toList())
                                    .concatWith(Flowable.just(-1L))
                                // Each failure is paired with the next delay. Failures 1 to 5 wait
                                // 1, 2, 3, 4 and 5 seconds, which is 15 seconds of waiting in
                                // total. Failure 6 meets -1 and is rethrown.
                                attempts.zipWith(delays) { error, delay -> error to delay }
                                    .flatMap { (error, delay) ->
                                        if (delay == -1L) Flowable.error<Long>(error)
                                        else {
                                            Log.v(TAG, "Ping URL: retrying in $delay ${TimeUnit.SECONDS}")
                                            Flowable.timer(delay, TimeUnit.SECONDS)
                                        }
                                    }
                            }
                            .toSingleDefault(true)
                    }
                    // Emits nothing, so the stream waits for the next WiFi status rather than
                    // completing or failing.
                    ConnectedToRequiredWiFi.NotConnected -> Single.never<Boolean>()
                    // When the WiFi status is `Unknown`, the ping is retried at a fixed pace.
                    ConnectedToRequiredWiFi.Unknown -> {
                        NetworkObservable
                            .ping(config.url)
                            .retryWhen { attempts: Flowable<Throwable> ->
                                // Keeps repeating the last delay
                                val delayValues = longArrayOf(1L)
                                // The generator never completes, so the concatenated -1 is not
                                // reached and this branch retries every second for as long as the
                                // ping keeps failing.
                                val delays = Flowable.generate<Long, Int>(
                                    Callable { 0 },
                                    BiFunction { index, emitter ->
                                        emitter.onNext(delayValues[minOf(index, delayValues.lastIndex)])
                                        // The state is the index into `delayValues`. It stops
                                        // advancing at the last index, and with one element it
                                        // stays 0, so every emission is 1.
                                        if (index < delayValues.lastIndex) index + 1 else index
                                    }
                                ).concatWith(Flowable.just(-1L))
                                attempts.zipWith(delays) { error, delay -> error to delay }
                                    .flatMap { (error, delay) ->
                                        if (delay == -1L) Flowable.error<Long>(error)
                                        else {
                                            Log.v(TAG, "serverReachable2 Retry: retrying in $delay ${TimeUnit.SECONDS}")
                                            Flowable.timer(delay, TimeUnit.SECONDS)
                                        }
                                    }
                            }
                            .toSingleDefault(true)
                    }
                }
            }.firstOrError().ignoreElement()

    /**
     * Maps each user emission to its pre-check-in flag; it does not filter repeated values.
     */
    private fun isPreCheckinValidated(): Observable<Boolean> =
        userRepo.userObservable
            .map { it.isPreCheckinValidated }

    /**
     * Hot subject with no replay: only subscribers present when `checkStayUpdates` emits will see
     * room or checkout-date changes.
     */
    override val stayUpdateEventPublisher: PublishSubject<StayUpdateEvent> = PublishSubject.create<StayUpdateEvent>()

    /**
     * This is the only place state is pushed from user data. Any user registered by this
     * repository reaches `subject` through here, as long as the user repository emits it on
     * `userObservable`.
     */
    init {
        userRepo.userObservable
            .distinctUntilChanged()
            .map<CheckinNoniusState> {
                // Both flags are needed. A stored user without a validated pre-check-in, for
                // example one saved without a room, stays `NoCheckin`.
                if (it.isUser && it.isPreCheckinValidated) CheckinNoniusState.CheckedIn(asCheckinData(it))
                else CheckinNoniusState.NoCheckin
            }
            .distinctUntilChanged()
            .doOnNext { pushState(it) }
            .subscribeErrors(TAG, "user updates checkin state")
    }

    /**
     * The app counts as foreground only when the first activity in `ActivityLifecycle` is a
     * `HomeActivity`; any other activity reports false.
     */
    private val appIsInForeground: Observable<Boolean> by lazy {
        ActivityLifecycle.firstActivity.map { it is HomeActivity }
    }

    /**
     * Comes from the current config, so it is null until a refreshed config supplies one.
     */
    override val demoReservationId: String? get() = config.demoReservationNumber

    /**
     * All work is synchronous; the returned Completable is already complete and exists only to fit
     * the interface.
     */
    override fun refreshConfig(entityId: Int, entitySettings: EntitySettingsStatus.EntitySettings): Completable {

        // `requiresWiFi` reads the snake_case key first and the camelCase key as fallback. It
        // splits on commas without trimming each part, so "a, b" gives "a" and " b". The two
        // authenticate flags depend only on whether the keys exist, whatever their values.
        val config = NoniusCloudConfig(
            url = entitySettings.appConfig.backendNonius?.trim()?.takeIf { it.isNotEmpty() } ?: "https://madison.cloud.noniussoftware.com",
            requiresWiFi = (entitySettings.additionalConfigs["backend_nonius_requires_wifi"] as String?
                ?: entitySettings.additionalConfigs["backendNoniusRequiresWiFi"] as String?)?.trim()?.takeIf { it.isNotEmpty() }?.split(","),
            authenticateWithRoom = entitySettings.additionalConfigs.containsKey("authenticate_with_room"),
            authenticateWithHub = entitySettings.additionalConfigs.containsKey("authenticate_with_hub"),
            entityId = entityId
        )

        Log.r(TAG, "NEW CONFIG: $config")

        // The API client is rebuilt only when the new config differs, so an unchanged refresh
        // keeps the existing client.
        if (this.config != config) {
            this.config = config
            api = NoniusCloudApiClient(config)
        }

        return Completable.complete()
    }

    /**
     * The only writer of the subject; the init subscription calls it for each distinct
     * user-derived state.
     */
    fun pushState(s: CheckinNoniusState) = subject.onNext(s)

    /**
     * Passes `name` first and `reservation` second to `authenticate`, the reverse of this method's
     * parameter order.
     */
    override fun fetchReservation(reservation: String?, name: String?) = api.authenticate(name, reservation)

    /**
     * The precondition checks throw `IllegalArgumentException` synchronously, before any Single is
     * returned. Calling this while already checked in fails at once. The result is not saved;
     * callers pass a chosen stay to `saveCheckin`.
     */
    override fun checkIn(reservation: String?, name: String?, room: String?): Single<CustomStayObject> {
        require(subject.value == CheckinNoniusState.NoCheckin) { "State is not NoCheckin!" }
        require(name != null) { "Name is required!" }
        require(reservation != null) { "Reservation is required!" }
        require(room != null) { "Room is required!" }

        return validateUserReservationSupportingMultipleStays(name, reservation, room)
    }

    /**
     * First resolves the number the backend expects, through Pestana when active, then
     * authenticates and bundles all stays with the original inputs.
     */
    private fun validateUserReservationSupportingMultipleStays(
        reservationName: String,
        reservationNumber: String,
        roomNumber: String? = ""
    ): Single<CustomStayObject> =
        obtainReservationNumberForBackend(reservationNumber, reservationName)
            .flatMap { backendReservationNumber ->
                validateNoniusReservationWithBackendSupportingMultipleStays(reservationName, backendReservationNumber, roomNumber)
                    .map { reservations -> CustomStayObject(reservations, reservationName, reservationNumber, backendReservationNumber, roomNumber) }
            }

    private fun validateUserReservation(
        reservationName: String,
        reservationNumber: String,
        roomNumber: String? = ""
    ): Single<CheckinNoniusState.CheckedIn> =
        obtainReservationNumberForBackend(reservationNumber, reservationName)
            .flatMap { backendReservationNumber ->
                validateNoniusReservationWithBackend(reservationName, reservationNumber, backendReservationNumber, roomNumber)
            }

    /**
     * Delegates wholly to the Pestana repository; no state or user changes happen here.
     */
    override fun preCheckInPestana(
        reservation: Reservation,
        data: PesCheckinFieldsData
    ): Single<CheckinNoniusState.CheckedIn> =
        pestanaRepo.preCheckIn(reservation, data)


    /**
     * Blank or whitespace-only arguments count as missing. The request uses the trimmed values and
     * an empty reservation number, while the returned object keeps the caller's untrimmed name and
     * room.
     */
    override fun validateReservationWithBackend(reservationName: String?, roomNumber: String?): Single<CustomStayObject> {
        val name = reservationName?.trim()?.takeIf { it.isNotEmpty() }
        require(name != null) { "Name is required!" }
        val room = roomNumber?.trim()?.takeIf { it.isNotEmpty() }
        require(room != null) { "Room is required!" }

        return validateNoniusReservationWithBackendSupportingMultipleStays(name, "", room).map {
                reservations -> CustomStayObject(reservations, reservationName, "", "", roomNumber) }
    }

    /**
     * If authentication fails while the user is not pre-check-in validated, a checkout is started
     * separately and the original error still reaches the caller. `blockingFirst` blocks whichever
     * thread delivers the error until the user stream emits.
     */
    private fun validateNoniusReservationWithBackendSupportingMultipleStays(
        reservationName: String,
        reservationNumber: String,
        roomNumber: String?
    ): Single<List<HubAuthenticationResponse>> =
        api.authenticate(reservationName, reservationNumber, roomNumber).doOnError { e ->
            if (userRepo.userObservable.map { it.isPreCheckinValidated }.blockingFirst() != true) checkoutCR().subscribeErrors(TAG, "authenticate failed -> checkout")
        }

    /**
     * Accepts the stay only when its room equals the entered room, or when the stay has no room
     * and its reservation number equals the one sent to the backend. For example, a stay with room
     * 101 and an entered room of 101 passes. A stay with a blank room and number X passes only if
     * X was the number sent. Any mismatch starts a checkout and throws.
     */
    override fun saveCheckin(reservation: HubAuthenticationResponse, reservationData: CustomStayObject): CheckinNoniusState.CheckedIn {
        val backendReservationNumber = reservation.extended?.reservation_number
        val room = reservation.roomNumber

        if (room.isNullOrBlank() && backendReservationNumber.isNullOrBlank()) {
            checkoutCR().subscribeErrors(TAG, "saveCheckin -> checkout")
            throw InvalidRoomInfoException("No Room for Reservation ${backendReservationNumber}! Checkout?")
        } else if (!((room.isNullOrBlank() && backendReservationNumber == reservationData.backendReservationNumber) || room == reservationData.roomNumber)) {
            checkoutCR().subscribeErrors(TAG, "saveCheckin -> checkout")
            throw InvalidRoomInfoException("Reservation from Room Info $backendReservationNumber does not match Guest Reservation ${backendReservationNumber}! Guest Changed?")
        }

        // The stored reservation number prefers the backend's value and falls back to the
        // guest-entered number. The number of guests is the count of all returned stays, not of
        // guests on this stay.
        val arrivalDate = parseArrivalDate(reservation.arrival)
        val checkoutDate = parseDepartureDate(reservation.departure)

        return saveValidatedUserAndCheckin(
            reservation.id,
            reservation.guest?.title?.trim()?.takeIf { it.isNotEmpty() },
            reservation.guest?.name,
            reservation.roomNumber ?: "",
            arrivalDate, checkoutDate,
            backendReservationNumber ?: reservationData.reservationNumber.orEmpty(),
            reservationData.reservationName.orEmpty(),
            reservationData.backendReservationNumber.orEmpty(),
            reservation.accountId.orEmpty(),
            reservationData.stays?.size,
            reservation.rights?.hasExpressCheckout,
            reservation.extended?.email,
            reservation.guest?.lastName,
            reservation.extended?.phone_number,
            reservation.extended?.dlk_access_code,
            reservation.extended?.dlk_digital_key
        )
    }

    /**
     * Used for initial and repeated validation. When `savedReservationId` is given, the stay with
     * that id is required, and its absence raises an `AuthenticationError` like a forced 404.
     * Without it, the first stay is taken, and an empty list makes `first()` throw. A successful
     * match also saves the user, so calling this method has side effects.
     */
    private fun validateNoniusReservationWithBackend(
        reservationName: String,
        reservationNumber: String,
        backendReservationNumber: String,
        roomNumber: String?,
        savedReservationId: Int? = null
    ): Single<CheckinNoniusState.CheckedIn> {
        // Built lazily, so the string is formatted only if an exception message needs it.
        val reservationLogStr by lazy { "[$reservationName - $reservationNumber - $backendReservationNumber]" }

        // Fails with a plain `Error` before any network call when the client's URL equals this
        // literal; `doOnError` and its checkout are then not reached.
        return if (api.config.url == "no_url_set")
            Single.error(Error("api url not set yet"))
        else
            api.authenticate(
                reservationName,
                backendReservationNumber,
                roomNumber
            ).doOnError { e ->
                if (userRepo.userObservable.map { it.isPreCheckinValidated }.blockingFirst() != true) checkoutCR().subscribeErrors(TAG, "authenticate failed -> checkout")
            }.map {
                    val reservation = if (savedReservationId != null)
                        it.firstOrNull { it.id == savedReservationId } ?: throw AuthenticationError("404 (forced)", t("error_label"))
                    else
                        it.first()
                    // Trims the response values and turns blank ones into null, so a blank room or
                    // number counts as absent in the checks below.
                    val backendReservationNumberFromResponse = reservation.extended?.reservation_number?.trim()?.takeIf { it.isNotEmpty() }
                    val roomNumberFromResponse = reservation.roomNumber?.trim()?.takeIf { it.isNotEmpty() }

                    if (roomNumberFromResponse.isNullOrBlank() && backendReservationNumberFromResponse.isNullOrBlank()) {
                        checkoutCR().subscribeErrors(TAG, "validateNoniusCheckin -> checkout")
                        throw InvalidRoomInfoException("No Room for Reservation $reservationLogStr! Checkout?")
                    } else if (!((roomNumber?.trim()?.takeIf { it.isNotEmpty() } == null && backendReservationNumber == backendReservationNumberFromResponse) || roomNumber == roomNumberFromResponse)) {
                        checkoutCR().subscribeErrors(TAG, "validateNoniusCheckin -> checkout")
                        throw InvalidRoomInfoException("Reservation from Room Info $backendReservationNumberFromResponse does not match Guest Reservation $reservationLogStr! Guest Changed?")
                    }

                    val arrivalDate = parseArrivalDate(reservation.arrival)
                    val checkoutDate = parseDepartureDate(reservation.departure)

                    saveValidatedUserAndCheckin(
                        reservation.id,
                        reservation.guest?.title?.trim()?.takeIf { it.isNotEmpty() },
                        reservation.guest?.name,
                        reservation.roomNumber ?: "",
                        arrivalDate, checkoutDate,
                        backendReservationNumberFromResponse ?: reservationNumber,
                        reservationName,
                        backendReservationNumber,
                        reservation.accountId ?: "",
                        it.size,
                        reservation.rights?.hasExpressCheckout,
                        reservation.extended?.email,
                        reservation.guest?.lastName,
                        reservation.extended?.phone_number,
                        reservation.extended?.dlk_access_code,
                        reservation.extended?.dlk_digital_key
                    )
                }
    }

    /**
     * Defaults to today at 12:00 in the current offset. Full offset timestamps are converted into
     * the system zone: 10:00+02:00 on a device at +00:00 becomes 08:00+00:00. A plain ISO date
     * falls back to noon in the system zone. If both parses fail, the fallback's exception
     * propagates.
     */
    private fun parseArrivalDate(arrival: String?): OffsetDateTime {
        return run {
            val now = OffsetDateTime.now()
            var arrivalDate = now.withHour(12).withMinute(0).withSecond(0).withNano(0)

            val offsetDateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            val systemDefaultZoneId = ZoneId.systemDefault()
            arrival?.trim()?.takeIf { it.isNotEmpty() }?.let { arrivalDateString ->
                arrivalDate = try {
                    ZonedDateTime.parse(arrivalDateString, offsetDateTimeFormatter).withZoneSameInstant(systemDefaultZoneId).toOffsetDateTime()
                } catch (e: Exception) {
                    ZonedDateTime.of(LocalDate.parse(arrivalDateString), LocalTime.NOON, ZoneId.systemDefault()).toOffsetDateTime()
                } ?: arrivalDate
            }

            arrivalDate
        }
    }

    /**
     * Only the date part is kept, even from a full timestamp, and checkout is set to noon in the
     * system zone. A null input gives tomorrow at noon. An unparseable non-null string throws from
     * the fallback parse, not a default.
     */
    private fun parseDepartureDate(departureDate: String?): OffsetDateTime {
        return run {
            var checkoutDate = if (departureDate != null) {
                try {
                    val offsetDateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
                    ZonedDateTime.of(LocalDate.parse(departureDate, offsetDateTimeFormatter), LocalTime.NOON, ZoneId.systemDefault()).toOffsetDateTime()
                } catch (e: Exception) {
                    ZonedDateTime.of(LocalDate.parse(departureDate), LocalTime.NOON, ZoneId.systemDefault()).toOffsetDateTime()
                }
            } else null

            if (checkoutDate == null) {
                val now = OffsetDateTime.now()
                checkoutDate = now.plusDays(1).withHour(12).withMinute(0).withSecond(0).withNano(0)
            }

            checkoutDate!!
        }
    }

    /**
     * Uses the guest name from the backend when present, otherwise the reservation name, with the
     * first letter upper-cased. A new user is created when none exists. The user counts as
     * pre-checked-in and checked in only when a non-blank room is given.
     */
    override fun saveValidatedUserAndCheckin(
        reservationId: Int?,
        guestTitle: String?,
        guestName: String?,
        roomNr: String?,
        arrivalDate: OffsetDateTime,
        checkoutDate: OffsetDateTime,
        reservationNumber: String,
        reservationName: String,
        backendReservationNumber: String,
        accountId: String?,
        numberOfGuests: Int?,
        canExpressCheckout: Boolean?,
        guestEmail: String?,
        guestLastName: String?,
        guestPhone: String?,
        loopkeyRoomPin: String?,
        loopkeyLockSerial: String?
    ): CheckinNoniusState.CheckedIn {
        var name = guestName ?: reservationName
        name = name.capitalize()
        var user = userRepo.userObservable.blockingFirst()
        if (!user.isUser) user = createUser(name)
        val room = roomNr?.trim()?.takeIf { it.isNotEmpty() }
        val isPreCheckInValidated = room != null

        // An existing checkout request, recognized by a non-null `checkoutId`, is kept. Otherwise
        // express checkout becomes `AVAILABLE` only when the backend explicitly allows it, and
        // null counts as unavailable.
        val newUser = user.copy(
            name = name,
            arrivalDate = arrivalDate,
            checkOutDate = checkoutDate,
            room = roomNr,
            reservationId = reservationId,
            reservationName = reservationName,
            reservationNumber = reservationNumber,
            backendReservationNumber = backendReservationNumber,
            isPreCheckinValidated = isPreCheckInValidated,
            isCheckedIn = isPreCheckInValidated,
            accountId = accountId,
            numberOfGuests = numberOfGuests,
            guestLastName = guestLastName,
            guestTitle = guestTitle,
            checkoutStatus = if (user.checkoutStatus?.checkoutId != null) {
                user.checkoutStatus
            } else
                CheckoutStatus(
                    if (canExpressCheckout == true) CheckoutRequestState.AVAILABLE else CheckoutRequestState.UNAVAILABLE,
                    null,
                    null,
                    null
                ),
            email = guestEmail,
            phone = guestPhone,
            loopkeyRoomPin = loopkeyRoomPin,
            loopkeyLockSerial = loopkeyLockSerial
        )

        // Registration runs asynchronously and only when something changed. The returned state is
        // built from `newUser` at once and does not wait for registration; this method does not
        // push state itself.
        if (newUser != user) {
            userRepo.register(newUser)
                .subscribeLogs(TAG, "validateNoniusCheckin -> register user")
        }
        return CheckinNoniusState.CheckedIn(asCheckinData(newUser))
    }

    /**
     * Re-entrant: any earlier timer and subscription are torn down first. With hub authentication
     * enabled, nothing is watched afterwards; hub mode instead relies on callers invoking
     * `checkStayUpdates` and `checkStayCheckOut`.
     */
    override fun activateStayValidation(homeIntent: Intent) {
        cancelCheckoutScheduler()
        stayValidationDisposable?.dispose()
        stayValidationDisposable = null

        if (api.config.authenticateWithHub) return

        stayValidationDisposable = automaticCheckoutAttempt(homeIntent)
            .subscribeErrors(TAG, "Silently checking if stay is still valid")
    }

    /**
     * Each distinct state restarts or stops the timer. The Completable finishes only when `state`
     * completes, so it normally lives until disposed.
     */
    private fun automaticCheckoutAttempt(homeIntent: Intent): Completable = state
        .distinctUntilChanged()
        .flatMapCompletable {
            when (it) {
                is CheckinNoniusState.CheckedIn -> {
                    initStayValidationCheckoutScheduler(homeIntent)
                    Completable.complete()
                }
                else -> {
                    cancelCheckoutScheduler()
                    Completable.complete()
                }
            }
        }

    /**
     * Reads the user synchronously before scheduling, and the timer tasks keep that snapshot.
     * Later user changes reach the timer only when a new `CheckedIn` state reschedules it.
     * `checkOutDate` must be non-null, or `!!` throws here or inside the task.
     */
    private fun initStayValidationCheckoutScheduler(homeIntent: Intent) {

        val userInfo = userRepo.userObservable.blockingFirst()
        cancelCheckoutScheduler()
        stayValidationCheckoutTimer = Timer()

        // With Pestana active, no backend polling happens: a single task checks out one day after
        // the stored checkout date. No intent is passed, so no activity is started.
        if (pestanaRepo.active) {
            val checkoutTimerTask = object : TimerTask() {
                override fun run() {
                    triggerCheckoutFromAutomaticValidation()
                }
            }
            val notSoLateCheckoutDate = userInfo.checkOutDate!!.plusDays(1)
            // Both times are converted to epoch milliseconds. For example, checkout at noon plus
            // one day, seen at 10:00 on the checkout day, gives 26 hours, which is 93,600,000 ms.
            // A past date gives a negative difference, clamped to 0 so the task runs at once.
            val notSoLateCheckoutDateTS =
                notSoLateCheckoutDate.let { it.toEpochSecond() * 1000 + it.getLong(ChronoField.MILLI_OF_SECOND) }
            val timeDiff =
                notSoLateCheckoutDateTS - OffsetDateTime.now().let { it.toEpochSecond() * 1000 + it.getLong(ChronoField.MILLI_OF_SECOND) }

            stayValidationCheckoutTimer?.schedule(
                /* task = */ checkoutTimerTask,
                /* delay = */ if (timeDiff <= 0L) 0L else timeDiff
            )
        }
        else {

            val checkoutTimerTask = object : TimerTask() {
                override fun run() {

                    // The task runs on the Timer thread and blocks there until the foreground
                    // stream emits. Validation is skipped while the app is not showing the home
                    // activity.
                    if (appIsInForeground.blockingFirst() == true) {
                        // Re-authenticates only from the checkout day onward; before that day each
                        // tick does nothing.
                        if (!userInfo.checkOutDate!!.toLocalDate().isAfter(LocalDate.now())) {
                            api.authenticate(
                                userInfo.reservationName,
                                userInfo.reservationNumber,
                                userInfo.room,
                                userInfo.language,
                                userInfo.checkOutDate.toString()
                            )
                                .doOnError { e ->
                                    when (e) {
                                        is AuthenticationError -> {
                                            // Only an `AuthenticationError` ends the stay; network
                                            // or other errors just get logged, and polling
                                            // continues.
                                            triggerCheckoutFromAutomaticValidation(homeIntent)
                                            cancelCheckoutScheduler()
                                        }
                                    }
                                }
                                .subscribeErrors(TAG, "api authenticate.")
                        }

                    }
                }
            }

            // Waits at most one second for a loaded entity config. A timeout or error is logged,
            // turned into an empty result, and leads to the 300-second default.
            val loadTimeout = CFDuration(1, Calendar.SECOND)
            val loadedConfig = EntityConfig
                .status
                .mapNotNull { it as? EntityConfig.Status.Loaded }
                .firstOrError()
                .timeout(loadTimeout.value, loadTimeout.asTimeUnit)
                .onErrorResumeNext(Function<Throwable, Single<EntityConfig.Status.Loaded>> { e ->
                    Log.w(EntityConfig.TAG, "blockingGet", e)
                    Single.error(e)
                })
                .toMaybe()
                .onErrorComplete()
                .blockingGet()

            // The interval comes from the config as a string of seconds. Blank, non-numeric or
            // missing values give 300, which is a period of 300,000 ms, and the first run starts
            // with no delay.
            val timeInterval = (loadedConfig?.settings?.additionalConfigs?.get("stay_validation_interval_seconds") as String?)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }?.toLongOrNull()
                ?: 300L

            stayValidationCheckoutTimer?.schedule(
                /* task = */ checkoutTimerTask,
                /* delay = */ 0L,
                /* period = */ timeInterval * 1000
            )
        }

    }

    /**
     * Cancelling discards any pending run but does not interrupt one already running on the Timer
     * thread.
     */
    private fun cancelCheckoutScheduler() {
        stayValidationCheckoutTimer?.cancel()
        stayValidationCheckoutTimer = null
    }

    /**
     * Cache reset, app reset and the optional activity start run on the main thread, and only
     * after the checkout Completable completes. A failed checkout skips them and is only logged.
     */
    private fun triggerCheckoutFromAutomaticValidation(homeIntent: Intent? = null) {
        checkoutCR().observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                FlutterStateManager.storeFlutterDataStateInCache(false)
                AppStuff.reset()

                homeIntent?.let {
                    AppStuff.context.startActivity(it)
                }
            }
            .subscribeErrors(TAG, "Automatic checkOut")
    }

    /**
     * With Pestana active, the guest's reservation is looked up and its `internalId` becomes the
     * backend number. A null id fails the Single with `IllegalArgumentException`. Without Pestana,
     * the guest's number is passed through as is.
     */
    private fun obtainReservationNumberForBackend(reservation: String, name: String): Single<String> =
        if (pestanaRepo.active)
            pestanaRepo.searchReservation(reservation, name).map {
                val internalId = it.internalId
                require(internalId != null) { "Pestana Reservation [$reservation] has null internalId!" }
                internalId
            }
        else Single.just(reservation)

    override fun checkOut(): Completable {
        return checkoutCR()
    }

    /**
     * Clears only the stay fields and checkout status; the rest of the user, such as the name,
     * stays. The state then becomes `NoCheckin` through the init subscription, since
     * `isPreCheckinValidated` becomes false. The Flutter cache flag is set only after registration
     * completes.
     */
    private fun checkoutCR(): Completable =
        userRepo.userObservable
            .firstOrError()
            .map {
                it.copy(
                    room = null,
                    reservationId = null,
                    reservationName = null,
                    reservationNumber = null,
                    backendReservationNumber = null,
                    isPreCheckinValidated = false,
                    isCheckedIn = false,
                    accountId = null,
                    numberOfGuests = null,
                    guestLastName = null,
                    checkoutStatus = null
                )
            }
            .flatMapCompletable { userRepo.register(it).doOnComplete { FlutterStateManager.storeFlutterDataStateInCache(false) } }

    /**
     * The checkout runs asynchronously while the fields store is cleared at once, so the store is
     * empty before the user update finishes.
     */
    override fun reset() {
        checkOut().subscribeErrors(TAG, "reset -> checkout")
        checkinFieldsStore.clear()
    }

    /**
     * Same steps as `reset`, since `checkOut` only delegates to `checkoutCR`.
     */
    override fun resetCR() {
        checkoutCR().subscribeErrors(TAG, "resetCR -> checkout")
        checkinFieldsStore.clear()
    }

    /**
     * Runs only with hub authentication and only while checked in, using the latest state once.
     * `AuthenticationError` is swallowed, though the validation call may already have started a
     * checkout. Other errors propagate.
     */
    override fun checkStayUpdates(
        reservationName: String?,
        newRoom: String?
    ): Completable =
        if (!api.config.authenticateWithHub) Completable.complete()
        else state
            .firstOrError()
            .flatMapCompletable { state ->
                when (state) {
                    is CheckinNoniusState.CheckedIn -> {
                        // With no internal reservation number, the backend is matched by room,
                        // using the new room or else the saved one. Otherwise no room is sent, so
                        // matching uses the backend reservation number.
                        val newRoomFakeStayHack: String? = (if (state.checkinData.internalReservation.isBlank()) newRoom ?: state.checkinData.room else null)
                        validateNoniusReservationWithBackend(
                            reservationName ?: state.checkinData.reservationName,
                            state.checkinData.reservation,
                            state.checkinData.internalReservation,
                            newRoomFakeStayHack,
                            state.checkinData.reservationId
                        ).flatMapCompletable {
                            // At most one event is published, and a room change takes precedence
                            // over a checkout-date change. The new stay has already been saved by
                            // the validation call.
                            newStay ->
                            if (state.checkinData.room != newStay.checkinData.room)
                            {
                                Log.v(TAG, "checkStayUpdates() Propagating RoomChange Update Event -> Old room: ${state.checkinData.room}; New Room: ${newStay.checkinData.room}")
                                stayUpdateEventPublisher.onNext(StayUpdateEvent.RoomChange)
                                Completable.complete()
                            }
                            else if (state.checkinData.checkoutDate != newStay.checkinData.checkoutDate)
                            {
                                Log.v(TAG, "checkStayUpdates() Propagating CheckoutDateChange Event -> Old date: ${state.checkinData.checkoutDate}; New date: ${newStay.checkinData.checkoutDate}")
                                stayUpdateEventPublisher.onNext(StayUpdateEvent.CheckoutDateChange)
                                Completable.complete()
                            }

                            Completable.complete()
                        }.onErrorComplete {
                            when (it) {
                                is AuthenticationError -> true
                                else -> false
                            }
                        }
                    }

                    else -> Completable.complete()
                }
            }

    /**
     * Runs only with hub authentication and only while checked in. The stay still exists if the
     * returned list holds the saved reservation id or, when no id is stored, the saved account id.
     * A missing stay or an `AuthenticationError` starts the automatic checkout. Only
     * `AuthenticationError` is then swallowed.
     */
    override fun checkStayCheckOut(homeIntentRef: Intent, reservationName: String?, newRoom: String?): Completable =
        if (!api.config.authenticateWithHub) Completable.complete()
        else state
            .firstOrError()
            .flatMapCompletable { state ->
                when (state) {
                    is CheckinNoniusState.CheckedIn -> {
                        val newRoomFakeStayHack: String? = (if (state.checkinData.internalReservation.isBlank()) newRoom ?: state.checkinData.room else null)
                        api.authenticate(
                            reservationName ?: state.checkinData.reservationName,
                            state.checkinData.reservation,
                            newRoomFakeStayHack
                        ).flatMapCompletable {
                            foundStays ->
                            val newStay: HubAuthenticationResponse? =
                                if (state.checkinData.reservationId != null)
                                    foundStays.find { it.id == state.checkinData.reservationId }
                                else
                                    foundStays.find { it.accountId == state.checkinData.accountId }

                            if (newStay != null) Completable.complete()
                            else {
                                triggerCheckoutFromAutomaticValidation(homeIntentRef)
                                Completable.complete()
                            }
                        }.doOnError {
                            when (it) {
                                is AuthenticationError -> triggerCheckoutFromAutomaticValidation(homeIntentRef)
                                else -> {}
                            }
                        }.onErrorComplete {
                            when (it) {
                                is AuthenticationError -> true
                                else -> false
                            }
                        }
                    }

                    else -> Completable.complete()
                }
            }

    /**
     * Uses `switchMap`, so each new subject value cancels the previous check. Outside hub mode,
     * every `CheckedIn` value is routed through room verification, which may hit the backend.
     */
    override fun statusWithRoomCheck(): Observable<CheckinNoniusState> {
        return subject.switchMap {
            when (it) {
                is CheckinNoniusState.CheckedIn ->
                    if (config.authenticateWithHub) Observable.just(it)
                    else verifyRoomObs()
                else -> Observable.just(it)
            }
        }
    }

    /**
     * Casts every subject value, so it is meant to run only while checked in. A validation
     * timestamp under five minutes old is trusted without a request. The room is sent only when
     * the config requires room authentication.
     */
    override fun verifyRoomObs(): Observable<CheckinNoniusState.CheckedIn> =
        subject.map { (it as CheckinNoniusState.CheckedIn) }
            .flatMapSingle {
                val recentDuration = CFDuration(5, Calendar.MINUTE)
                val isTimestampRecent =
                    it.checkinData.timestamp?.isAfter(OffsetDateTime.now().minus(recentDuration.value, recentDuration.temporalUnit))
                        ?: false

                if (isTimestampRecent) Single.just(it)
                else validateNoniusReservationWithBackend(
                    it.checkinData.reservationName,
                    it.checkinData.reservation,
                    it.checkinData.internalReservation,
                    if (config.authenticateWithRoom) it.checkinData.room else null,
                    it.checkinData.reservationId
                )
            }

    /**
     * Takes the first verified state; the Single fails if the stream ends or errors before
     * emitting.
     */
    override fun verifyRoom() = verifyRoomObs().firstOrError()

    /**
     * Delegates to the Pestana repository's login flag.
     */
    override val isLoggedInWithPPG: Boolean get() = pestanaRepo.loggedIn
}
