/*
 * All three values are nullable strings keyed by their SerializedName names.
 */
package com.zalletra.api

import com.google.gson.annotations.SerializedName

data class VoiceConfigurationDTO(
    @SerializedName("ipPBX") val ipPBX: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("extension") val extension: String?
)
