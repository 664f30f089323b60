/*
 * Declares the request and response data classes for the Pestana calls and a thin client that
 * sends each call through a Retrofit service built by ApiClient with JSONFileStore's Gson. Every
 * public method returns the service's Single unchanged, so nothing is sent until it is subscribed,
 * and each new subscription sends the call again. Login returns a membership number, and the
 * reservation lookup takes a membership number together with the Pestana id. Pre-check-in posts a
 * guest and companions for a hotel code and confirmation number.
 */
package com.zalletra.checkinpestana.pestana

import com.zalletra.api.ApiClient
import com.zalletra.serializeutils.JSONFileStore
import io.reactivex.Single
import org.threeten.bp.LocalDate
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

data class Guest(val title: String? = null, val name: String? = null, val lastname: String? = null, val phone: String? = null)

data class Reservation(
    val internalId: String? = null,
    val confirmationNumber: String? = null,
    val hotelCode: String? = null,
    val arrival: LocalDate? = null,
    val departure: LocalDate? = null,
    val roomNumber: Int? = null,
    val guest: Guest? = null
)

data class ReservationStatus(val status: String? = null)

data class ReservationsResponse(val reservations: List<Reservation>? = null)

data class PestanaLoginResponse(val membershipNumber: String? = null)

data class SearchByConfirmationNumberRequest(val hotelCode: String?, val confirmationNumber: String, val surname: String)

data class OnlineCheckInRequest(val hotelCode: String, val confirmationNumber: String, val guest: Guest, val comments: String?, val accompanyGuests: List<Guest>?)

data class OnlineCheckInResponse(val roomNumber: Int? = null)

/** The Pestana calls, made through the app backend's `pestana/` routes. */
class PestanaApi {
    private interface Service {
        @POST("pestana/login")
        fun login(@Body request: Map<String, String>): Single<PestanaLoginResponse>

        @POST("pestana/reservations")
        fun reservations(@Body request: Map<String, String?>): Single<ReservationsResponse>

        @POST("pestana/reservations/search")
        fun searchInStayReservation(@Body request: SearchByConfirmationNumberRequest): Single<Reservation>

        /**
         * The reservation number goes into the URL path, so Retrofit encodes any reserved
         * characters in it.
         */
        @GET("pestana/reservations/{number}/status")
        fun reservationStatus(@Path("number") reservation: String): Single<ReservationStatus>

        @POST("pestana/precheckin")
        fun preCheckInReservation(@Body request: OnlineCheckInRequest): Single<OnlineCheckInResponse>
    }

    /**
     * Built once for each PestanaApi, and every request and response body is converted with that
     * one Gson.
     */
    private val service = ApiClient.create(Service::class.java, JSONFileStore.gson)

    /**
     * The body is a JSON object with the keys user and password, and user takes either an email or
     * a membership number.
     */
    fun pestanaLogin(emailOrMembershipNumber: String, password: String) = service.login(mapOf("user" to emailOrMembershipNumber, "password" to password))

    /**
     * confirmationNumber may be null and is put into the map as null, so whether the key is sent
     * depends on how this Gson handles nulls.
     */
    fun getPestanaReservations(pestanaID: String, membershipNumber: String, confirmationNumber: String?) =
        service.reservations(mapOf("pestanaId" to pestanaID, "membershipNumber" to membershipNumber, "confirmationNumber" to confirmationNumber))

    fun searchInStayReservation(request: SearchByConfirmationNumberRequest) = service.searchInStayReservation(request)

    fun reservationStatus(reservation: String) = service.reservationStatus(reservation)

    fun preCheckInReservation(request: OnlineCheckInRequest) = service.preCheckInReservation(request)
}
