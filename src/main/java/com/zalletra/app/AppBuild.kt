/*
 * Tells which backend the app calls and whether the build is debug; server reads the system
 * property again on every access, so a later setting counts from the next read.
 */
package com.zalletra.app

/** What this build talks to. */
class AppBuild {
    /** The app backend: the [SERVER_SETTING] system property's address if set, else [Server.Prod]. */
    val server: Server get() = System.getProperty(SERVER_SETTING)?.let { Server.Other(it) } ?: Server.Prod

    /** Whether this is a debug build. */
    fun isDebug() = com.zalletra.BuildConfig.DEBUG

    companion object {
        const val SERVER_SETTING = "zalletra.server"
    }
}
