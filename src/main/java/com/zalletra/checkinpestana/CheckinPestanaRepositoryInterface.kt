/*
 * Contract for the repository Koin binds to CheckinPestanaRepository. EntityConfig.load calls
 * refreshConfig with the settings alone. CheckinPestanaDialogActivity uses searchReservation,
 * enabledStateOrNull for the hotel code, and checkIn.
 */
package com.zalletra.checkinpestana

import com.zalletra.app.EntitySettingsStatus
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.checkinpestana.pestana.PestanaLoginResponse
import com.zalletra.checkinpestana.pestana.Reservation
import com.zalletra.checkinpestana.pestana.ReservationStatus
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.Job

/** Pestana reservations, login and check-in, on while the entity has a PESID. */
interface CheckinPestanaRepositoryInterface {
    var state: PestanaRepositoryState
    val active: Boolean
    val loggedIn: Boolean
    val enabledStateOrNull: PestanaRepositoryState.Enabled?
    val demoReservationId: String?
    val checkinStateObs: Observable<CheckinNoniusState>
    val loggedInOrCheckedInObs: Observable<Boolean>
    /**
     * A BehaviorSubject replays the latest state to each new subscriber.
     */
    val stateObs: BehaviorSubject<CheckinPestanaState>

    fun refreshConfig(settings: EntitySettingsStatus.EntitySettings): Completable
    fun setConfig(config: PestanaCloudConfig?)
    fun reservationStatus(reservation: String): Single<ReservationStatus>
    fun getPestanaReservations(pestanaID: String, membershipNumber: String, confirmationNumber: String?): Single<List<Reservation>>
    fun pestanaLogin(credentials: PestanaLoginCredentials): Single<PestanaLoginResponse>
    fun searchReservation(reservation: String, surname: String, hotelCode: String? = null): Single<Reservation>
    fun preCheckIn(reservation: Reservation, data: PesCheckinFieldsData): Single<CheckinNoniusState.CheckedIn>
    /**
     * Synchronous: returns the CheckedIn state directly, using the nonius repository passed in.
     */
    fun checkIn(nonius: CheckinNoniusRepositoryInterface, reservation: Reservation): CheckinNoniusState.CheckedIn
    /**
     * Returns a coroutine Job, so callers can cancel or join the work.
     */
    fun checkOut(): Job
    fun updatePestanaCheckinState(state: CheckinPestanaState): Job
}
