package com.zalletra.api

import com.google.gson.annotations.SerializedName
import com.zalletra.services.Entity

/** An app's entity and configuration, as the app backend returns them. */
data class AppEntityConfigurationDTO(
    @SerializedName("entity") val entity: Entity,
    @SerializedName("appConfiguration") val appConfiguration: AppConfigurationDTO
)
