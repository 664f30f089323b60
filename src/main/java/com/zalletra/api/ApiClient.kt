/*
 * Each create builds a new Retrofit on the current build server URL, with a plain Gson by default.
 * createAsync makes each call enqueue on OkHttp's threads, so no subscribeOn is needed.
 */
package com.zalletra.api

import com.google.gson.Gson
import com.zalletra.app.AppObservables
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the app backend's services at the address of the build's server. */
object ApiClient {
    fun <T> create(service: Class<T>, gson: Gson = Gson()): T = Retrofit.Builder()
        .baseUrl(AppObservables.build.server.url)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
        .build()
        .create(service)
}
