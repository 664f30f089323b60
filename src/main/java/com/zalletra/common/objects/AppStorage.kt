/*
 * Keeps a key-value map in memory and writes all of it to one file with Java serialization.
 * getInstance reads the file, and every set rewrites the whole file.
 */
package com.zalletra.common.objects

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Values kept across app starts in one file, each under a key, optionally per entity. */
class AppStorage private constructor(private val file: File) {
    private var values = HashMap<String, Any?>()

    /** Reads the stored values back from the file. */
    @Suppress("UNCHECKED_CAST")
    fun load() {
        // Replaces the whole map with the file's contents. If the file is missing, the map stays
        // empty.
        if (file.exists()) values = ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<String, Any?> }
    }

    fun set(key: String, value: Any?, entityId: Int? = null) {
        values[key(key, entityId)] = value
        // The whole map is written every time, so every value held must be Serializable or
        // writeObject throws.
        ObjectOutputStream(file.outputStream()).use { it.writeObject(values) }
    }

    fun get(key: String, entityId: Int? = null): Any? = values[key(key, entityId)]

    private fun key(key: String, entityId: Int?) = if (entityId == null) key else "$key@$entityId"

    companion object {
        /**
         * Every call creates a new instance with its own copy of the map that is read from the
         * file.
         */
        @JvmStatic fun getInstance(context: Context) = AppStorage(File(context.filesDir, "AppStorage")).apply { load() }
    }
}
