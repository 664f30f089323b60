/*
 * Holds a reservation number, guest name and account id, any of which may be null.
 */
package com.zalletra.doorlock.backend

data class Extended(
    val reservation_number: String?,
    val guest_name: String?,
    val account_id: String?,
)
