/*
 * Stores one value per file in the app's files directory as Gson JSON. encode and decode hooks let
 * subclasses transform the text. readMaybe reads when subscribed and completes empty when the file
 * is missing. write replaces the whole file, or deletes it for null.
 */
package com.zalletra.serializeutils

import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.utils.JSON
import com.google.gson.Gson
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import io.reactivex.Maybe
import java.io.File
import java.lang.reflect.Type
import org.threeten.bp.LocalDate

/** Keeps one value of [type] as JSON in the app's private file [filename]. */
open class JSONFileStore<T>(val filename: String, val type: Type) {
    /**
     * Rebuilt on each access from the stored context, so constructing a store needs no context.
     */
    private val file get() = File(CFApp.storedContext.filesDir, filename)

    protected open fun encode(json: String) = json
    protected open fun decode(text: String) = text

    /** The stored value, empty when there is none. */
    fun readMaybe(): Maybe<T> = Maybe.fromCallable { if (file.exists()) gson.fromJson<T>(decode(file.readText()), type) else null }

    /** Stores [value]; null clears the file. */
    fun write(value: T?) = if (value == null) clear() else file.writeText(encode(gson.toJson(value, type)))

    fun clear() {
        file.delete()
    }

    companion object {
        /** The maker's Gson, also reading and writing the reservations' ISO dates. */
        val gson: Gson = JSON().gson.newBuilder()
            .registerTypeAdapter(LocalDate::class.java, JsonSerializer<LocalDate> { v, _, _ -> JsonPrimitive(v.toString()) })
            .registerTypeAdapter(LocalDate::class.java, JsonDeserializer { j, _, _ -> LocalDate.parse(j.asString) })
            .create()
    }
}
