package com.zalletra.doorlock.backend

import com.google.gson.annotations.SerializedName

/** A key as the backend holds it; the credential id comes a while after the key is created. */
data class KeyResponse(
    val id: Long? = null,
    @SerializedName("credential_id") val credentialId: String? = null,
    override val state: String? = null,
    override val error: String? = null,
    override val error_msg: String? = null,
    val extended: KeyResponseExtended? = null,
) : BackendApiHasError
