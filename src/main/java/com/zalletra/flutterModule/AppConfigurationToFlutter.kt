/*
 * Carries entity identity, currency, locale, session token, server, colour theme, translations and
 * reader settings in one Gson-serialisable record, which is the argument to configEngine.
 */
package com.zalletra.flutterModule

import com.google.gson.annotations.SerializedName
import com.zalletra.api.ApplicationPressReaderConfigDTO
import com.zalletra.api.EntityCurrency

/**
 * The SerializedName keys fix the JSON names, so renaming a property such as timeZone leaves its
 * key "timezone" unchanged. Only entityId is non-null; every other field may be absent.
 */
data class AppConfigurationToFlutter (
		@SerializedName("entityId") val entityId: Int,
		@SerializedName("currency") val currency: EntityCurrency?,
		@SerializedName("tenantId") val tenantId: String?,
		@SerializedName("language") val language: String?,
		@SerializedName("timezone") val timeZone: String?,
		@SerializedName("name") val name: String?,
		@SerializedName("token") val token: String?,
		@SerializedName("appId") val appId: Long?,
		@SerializedName("translations") val translations: Map<String, Any>?,
		@SerializedName("server") val server: String?,
		@SerializedName("secondaryColor") val secondaryColor: String?,
		@SerializedName("mainColor") val mainColor: String?,
		@SerializedName("mainTextColor") val mainTextColor: String?,
		@SerializedName("backgroundColor") val backgroundColor: String?,
		@SerializedName("subtitleColor") val subtitleColor: String?,
		@SerializedName("inactiveColor") val inactiveColor: String?,
		@SerializedName("pressReaderConfiguration") val pressReaderConfiguration: ApplicationPressReaderConfigDTO?
)
