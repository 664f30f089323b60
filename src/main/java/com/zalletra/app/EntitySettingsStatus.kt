/*
 * Holds the backend's app configuration with its additionalConfigs parsed once, when built.
 */
package com.zalletra.app

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalletra.api.AppConfigurationDTO

/** The settings of an entity. */
object EntitySettingsStatus {
    /** [appConfig] as the backend sent it; [additionalConfigs] is its `additionalConfigs` JSON object, parsed. */
    data class EntitySettings(val appConfig: AppConfigurationDTO) {
        /**
         * Gson reads JSON numbers as Double, so {"limit": 3} gives 3.0. A null string yields an
         * empty map. Malformed JSON throws here, which fails EntityConfig.load's map step.
         */
        val additionalConfigs: Map<String, Any?> =
            Gson().fromJson(appConfig.additionalConfigs, object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap()
    }
}
