/*
 * Carries a single nullable enabled flag, which Gson binds through @SerializedName.
 */
package com.zalletra.api

import com.google.gson.annotations.SerializedName

data class ApplicationPressReaderConfigDTO(
    @SerializedName("enabled") val enabled: Boolean?
)
