/*
 * The body for a backend setup, where the snake_case names are the JSON field names as written.
 */
package com.zalletra.doorlock.backend

data class SetupRequest(
    val tenant: String,
    val device_id: String,
    val room_number: String,
)
