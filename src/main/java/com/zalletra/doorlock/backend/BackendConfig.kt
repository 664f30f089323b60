/*
 * Holds the backend URL and tenant; the Dormakaba credentials and server URL are optional and
 * default to null.
 */
package com.zalletra.doorlock.backend

import com.zalletra.app.DormakabaCredentials

data class BackendConfig(
    val url: String,
    val tenant: String,
    val dormakabaCredentials: DormakabaCredentials? = null,
    val dormakabaServerUrl: String? = null,
)
