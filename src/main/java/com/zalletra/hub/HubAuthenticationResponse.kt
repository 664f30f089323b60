/*
 * Models one stay from the hub authentication reply. Every field is nullable with a default, so a
 * partial reply still builds. Nested types hold the guest's name, the express-checkout right and
 * extra fields named as in the reply.
 */
package com.zalletra.hub

/** One stay the Nonius hub authentication found for the guest. */
data class HubAuthenticationResponse(
    val id: Int? = null,
    val roomNumber: String? = null,
    val arrival: String? = null,
    val departure: String? = null,
    val accountId: String? = null,
    val guest: Guest? = null,
    val rights: Rights? = null,
    val extended: Extended? = null
) {
    data class Guest(val title: String? = null, val name: String? = null, val lastName: String? = null)

    data class Rights(val hasExpressCheckout: Boolean? = null)

    /**
     * Property names keep the reply's snake_case keys, so the naming warning is suppressed.
     */
    @Suppress("PropertyName")
    data class Extended(
        val reservation_number: String? = null,
        val email: String? = null,
        val phone_number: String? = null,
        val dlk_access_code: String? = null,
        val dlk_digital_key: String? = null
    )
}
