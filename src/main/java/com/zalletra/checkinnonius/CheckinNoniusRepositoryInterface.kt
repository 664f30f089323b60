/*
 * Contract for the guest-stay repository that Koin binds to CheckinNoniusRepository.
 * EntityConfig.load calls refreshConfig with the entity id and settings. The check-in dialogs read
 * and write checkinFieldsStore. CheckinNoniusDialogActivity passes one stay and the whole checkIn
 * result to saveCheckin. CheckinPestanaDialogActivity uses preCheckInPestana for reservations that
 * have no room yet.
 */
package com.zalletra.checkinnonius

import android.content.Intent
import com.zalletra.app.EntitySettingsStatus
import com.zalletra.checkinnonius.CheckinNoniusRepository.CustomStayObject
import com.zalletra.checkinpestana.PesCheckinFieldsData
import com.zalletra.checkinpestana.pestana.Reservation
import com.zalletra.hub.HubAuthenticationResponse
import com.zalletra.serializeutils.JSONFileStore
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import org.threeten.bp.OffsetDateTime

/** The guest's Nonius stay: check in, validation and check out. */
interface CheckinNoniusRepositoryInterface {
    val config: NoniusCloudConfig
    /**
     * The fields CheckinDialogActivity prefills from, and saves to after a successful check-in.
     */
    val checkinFieldsStore: JSONFileStore<CheckinFieldsData>
    val state: Observable<CheckinNoniusState>
    val isCheckedIn: Boolean
    val hasRequirements: Observable<Boolean>
    val waitForRequirements: Completable
    /**
     * A PublishSubject replays nothing: only events sent after subscribing arrive.
     */
    val stayUpdateEventPublisher: PublishSubject<StayUpdateEvent>
    val demoReservationId: String?
    val isLoggedInWithPPG: Boolean

    fun refreshConfig(entityId: Int, entitySettings: EntitySettingsStatus.EntitySettings): Completable
    fun fetchReservation(reservation: String?, name: String?): Single<List<HubAuthenticationResponse>>
    /**
     * Takes the reservation first and then the name, unlike the dialog's checkIn(name,
     * reservation, room).
     */
    fun checkIn(reservation: String?, name: String?, room: String?): Single<CustomStayObject>
    fun preCheckInPestana(reservation: Reservation, data: PesCheckinFieldsData): Single<CheckinNoniusState.CheckedIn>
    fun validateReservationWithBackend(reservationName: String?, roomNumber: String?): Single<CustomStayObject>
    fun saveCheckin(reservation: HubAuthenticationResponse, reservationData: CustomStayObject): CheckinNoniusState.CheckedIn
    /**
     * Its arguments mirror CheckinData's fields plus further guest details; the phone and the two
     * loopkey values default to null.
     */
    fun saveValidatedUserAndCheckin(
        reservationId: Int?, guestTitle: String?, guestName: String?, roomNr: String?,
        arrivalDate: OffsetDateTime, checkoutDate: OffsetDateTime, reservationNumber: String, reservationName: String,
        backendReservationNumber: String, accountId: String?, numberOfGuests: Int?, canExpressCheckout: Boolean?,
        guestEmail: String?, guestLastName: String?, guestPhone: String? = null, loopkeyRoomPin: String? = null, loopkeyLockSerial: String? = null
    ): CheckinNoniusState.CheckedIn
    fun activateStayValidation(homeIntent: Intent)
    fun checkOut(): Completable
    fun reset()
    fun resetCR()
    fun checkStayUpdates(reservationName: String?, newRoom: String?): Completable
    fun checkStayCheckOut(homeIntentRef: Intent, reservationName: String?, newRoom: String?): Completable
    fun statusWithRoomCheck(): Observable<CheckinNoniusState>
    fun verifyRoomObs(): Observable<CheckinNoniusState.CheckedIn>
    fun verifyRoom(): Single<CheckinNoniusState.CheckedIn>
}
