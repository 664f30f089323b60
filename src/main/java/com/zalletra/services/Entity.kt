package com.zalletra.services

import com.google.gson.annotations.SerializedName

/** A hotel or other place an app belongs to. */
data class Entity(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?
)
