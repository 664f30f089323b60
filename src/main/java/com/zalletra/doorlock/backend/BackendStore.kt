/*
 * Stores the backend setup id and key id as longs in private shared preferences.
 */
package com.zalletra.doorlock.backend

import android.content.Context

/** Keeps the setup id and key id in the app's private storage. */
class BackendStore(context: Context) : BackendStoreInterface {
    private val prefs = context.getSharedPreferences("doorlock_backend", Context.MODE_PRIVATE)

    /**
     * The contains() check makes a missing id read as null instead of the default 0.
     */
    private fun get(key: String) = if (prefs.contains(key)) prefs.getLong(key, 0) else null

    /**
     * A null value removes the key, and apply() writes in the background.
     */
    private fun put(key: String, value: Long?) = prefs.edit().apply { if (value == null) remove(key) else putLong(key, value) }.apply()

    override fun getSetupId() = get("setup_id")
    override fun setSetupId(id: Long?) = put("setup_id", id)
    override fun getKeyId() = get("key_id")
    override fun setKeyId(id: Long?) = put("key_id", id)
}
