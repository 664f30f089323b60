/*
 * Posts name, reservation, room, language and checkout to the hub's authenticate endpoint.
 * Statuses below 500 become AuthenticationError with the localized "error_label" message; 5xx and
 * network errors pass through unchanged.
 */
package com.zalletra.checkinnonius

import com.zalletra.app.t
import com.zalletra.hub.HubAuthenticationResponse
import io.reactivex.Single
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/** Calls the Nonius cloud at [config]'s url. */
class NoniusCloudApiClient(val config: NoniusCloudConfig = NoniusCloudConfig()) {
    private interface Hub {
        @POST("hub/authenticate")
        fun authenticate(@Body request: Map<String, String?>): Single<List<HubAuthenticationResponse>>
    }

    /**
     * Built on first use from the config given at construction. The default "no_url_set" is not an
     * HTTP address, so Retrofit rejects it at that point.
     */
    private val hub by lazy {
        // Forces exactly one trailing slash, which Retrofit needs. ".../api" and ".../api/" both
        // become ".../api/", and the endpoint then resolves to ".../api/hub/authenticate".
        Retrofit.Builder().baseUrl(config.url.removeSuffix("/") + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build().create(Hub::class.java)
    }

    /** The guest's stays; a refusal of the hub is an [AuthenticationError]. */
    fun authenticate(name: String?, reservation: String?, room: String? = null, language: String? = null, checkoutDate: String? = null): Single<List<HubAuthenticationResponse>> =
        hub.authenticate(mapOf("name" to name, "reservation" to reservation, "room" to room, "language" to language, "checkout" to checkoutDate)).onErrorResumeNext { e: Throwable ->
            Single.error(if (e is HttpException && e.code() < 500) AuthenticationError(e.code().toString(), t("error_label")) else e)
        }
}
