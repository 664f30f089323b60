package com.zalletra.serializeutils

import com.carlosefonseca.common.CFApp
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import io.reactivex.Maybe
import java.io.File
import java.lang.reflect.Type
import org.threeten.bp.LocalDate
import org.threeten.bp.OffsetDateTime

/** Keeps one value of [type] as JSON in the app's private file [filename]. */
open class JSONFileStore<T>(val filename: String, val type: Type) {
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
        private fun <T> text(parse: (String) -> T) = object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T) { out.value(value.toString()) }
            override fun read(reader: JsonReader): T = parse(reader.nextString())
        }.nullSafe()

        /** Gson that also reads and writes the ISO dates the app keeps. */
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(OffsetDateTime::class.java, text(OffsetDateTime::parse))
            .registerTypeAdapter(LocalDate::class.java, text(LocalDate::parse))
            .create()
    }
}
