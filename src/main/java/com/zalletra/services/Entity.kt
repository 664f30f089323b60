package com.zalletra.services

import android.location.Location
import com.google.gson.annotations.SerializedName

/** A hotel or other place an app belongs to. */
data class Entity(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("longitude") val longitude: Double? = null
) {
    /** Where it is; 0, 0 when the backend gave no coordinates. */
    val location: Location get() = Location("entity").also { it.latitude = latitude ?: 0.0; it.longitude = longitude ?: 0.0 }
}
