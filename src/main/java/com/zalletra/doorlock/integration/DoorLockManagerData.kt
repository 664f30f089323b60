/*
 * Loads the phone's door-lock device id from private preferences. The first time, it creates a
 * random UUID and saves it, so the id stays the same across starts.
 */
package com.zalletra.doorlock.integration

import android.content.Context
import java.util.UUID

/** What the manager keeps on the phone: the device id the door-lock backend knows it by. */
data class DoorLockManagerData(val deviceId: String) {
    companion object {
        /** The stored data, with a new device id on first use. */
        fun load(context: Context): DoorLockManagerData {
            val prefs = context.getSharedPreferences("doorlock_manager", Context.MODE_PRIVATE)
            // The first load stores a new UUID string, and later loads return that same string.
            val id = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
            return DoorLockManagerData(id)
        }
    }
}
