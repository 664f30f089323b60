/*
 * Pairs a language with its translations map as the argument to changeLanguage.
 */
package com.zalletra.flutterModule

import com.google.gson.annotations.SerializedName

data class ConfigLangFlutter(
	@SerializedName("language") val language : String?,
	@SerializedName("translations") val translations: Map<String,Any>?
)
