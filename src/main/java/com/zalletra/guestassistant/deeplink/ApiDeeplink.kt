/*
 * Resolves a link code through a Retrofit GET on deeplinks/{code} and delivers the result on the
 * Android main thread. The reply names the member entity and its chain entity, each with nullable
 * ids and application ids, plus a payload string.
 */
package com.zalletra.guestassistant.deeplink

import com.zalletra.api.ApiClient
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import retrofit2.http.Path

/** Asks the app backend what a restaurant link's code stands for. */
class ApiDeeplink {
    interface Service {
        @GET("deeplinks/{code}")
        fun getInfo(@Path("code") code: String): Single<DeeplinkInfo>
    }

    /** The code's tenant and payload, on the main thread; fails for an unknown code. */
    fun getInfoFromCode(code: String): Single<DeeplinkInfo> =
        ApiClient.create(Service::class.java).getInfo(code).observeOn(AndroidSchedulers.mainThread())
}

/** What a code stands for: the [tenant] and a JSON [payload] (such as the table). */
data class DeeplinkInfo(val tenant: Tenant, val payload: String)

/** The member's [entity] and its [chain], whose entity is absent for a single member. */
data class Tenant(val entity: DeeplinkEntity, val chain: Chain)

/**
 * A null entity here marks a member that belongs to no chain.
 */
data class Chain(val entity: DeeplinkEntity?)

data class DeeplinkEntity(val id: Int?, val applicationId: Int?)
