/*
 * Both fields are nullable, so a missing code or symbol arrives as null.
 */
package com.zalletra.api

import com.google.gson.annotations.SerializedName

data class EntityCurrency(
    @SerializedName("code") val code: String?,
    @SerializedName("symbol") val symbol: String?
)
