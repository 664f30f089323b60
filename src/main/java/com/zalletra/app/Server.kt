/*
 * Names a backend by its base address; toString returns url, so string templates show the address
 * itself.
 */
package com.zalletra.app

/** An app backend and its base address ([url], ending in "/"). */
sealed class Server(val url: String) {
    object Prod : Server("https://api.zalletra.example/")

    /** The backend the `zalletra.server` setting names. */
    class Other(url: String) : Server(url)

    override fun toString() = url
}
