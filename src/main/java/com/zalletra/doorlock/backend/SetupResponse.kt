/*
 * Holds a setup result whose fields all default to null, and supplies state, error and error_msg
 * for BackendApiHasError. The raw invitation_id stays private and is read through invitationId.
 */
package com.zalletra.doorlock.backend

import kotlin.jvm.Transient

data class SetupResponse(
    val id: Long? = null,
    val tenant: String? = null,
    val device_id: String? = null,
    val room_number: String? = null,
    val last_modified: String? = null,
    override val state: String? = null,
    private val invitation_id: String? = null,
    override val error: String? = null,
    override val error_msg: String? = null,
) : BackendApiHasError {
    /**
     * Marks the lazy delegate's backing field transient, so serializers that honour transient skip
     * it.
     */
    @delegate:Transient
    val invitationId: String? by lazy {
        // Trims the value and turns a blank result into null: "  ab " gives "ab", and "   " or
        // null gives null.
        invitation_id?.trim()?.takeIf { it.isNotEmpty() }
    }
}
