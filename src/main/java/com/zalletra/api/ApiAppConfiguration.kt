/*
 * Retrofit fills {appId} from the argument, e.g. 42 requests apps/42/configuration relative to the
 * base URL.
 */
package com.zalletra.api

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

/** The app backend's configuration call. */
interface ApiAppConfiguration {
    @GET("apps/{appId}/configuration")
    fun getConfiguration(@Path("appId") appId: Long): Single<AppEntityConfigurationDTO>
}
