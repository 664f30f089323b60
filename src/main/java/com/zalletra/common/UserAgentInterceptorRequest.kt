/*
 * An OkHttp interceptor that puts one User-Agent string, built once from the app's package info,
 * on every outgoing request.
 */
package com.zalletra.common

import android.content.Context
import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

/** Sets the app's User-Agent ("<package>/<version> (Android <release>)") on each request. */
class UserAgentInterceptorRequest(private val userAgent: String) : Interceptor {
    /**
     * header() replaces any User-Agent already on the request instead of adding a second one.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())

    companion object {
        // For package p, versionName v and release r, the string is "p/v (Android r)". A null
        // versionName prints as "null".
        @JvmStatic fun fromContext(context: Context) = context.packageManager.getPackageInfo(context.packageName, 0)
            .let { UserAgentInterceptorRequest("${context.packageName}/${it.versionName} (Android ${Build.VERSION.RELEASE})") }
    }
}
