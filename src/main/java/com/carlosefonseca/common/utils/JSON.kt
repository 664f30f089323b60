/*
 * Each JSON instance builds its own Gson. OffsetDateTime is written with toString and read back
 * with OffsetDateTime.parse, so the offset survives a round trip and text in other formats fails
 * to parse.
 */
package com.carlosefonseca.common.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import org.threeten.bp.OffsetDateTime

/** The maker's JSON setup: Gson that writes and reads threetenbp date-times as ISO-8601 text. */
class JSON {
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(OffsetDateTime::class.java, JsonSerializer<OffsetDateTime> { v, _, _ -> JsonPrimitive(v.toString()) })
        .registerTypeAdapter(OffsetDateTime::class.java, JsonDeserializer { j, _, _ -> OffsetDateTime.parse(j.asString) })
        .create()
}
