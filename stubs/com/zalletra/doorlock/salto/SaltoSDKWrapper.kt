// Stand-in for the Salto mobile key SDK behind SaltoSDKWrapper (a vendor's, not to be had here): keeps the key in the
// app's private storage and opens the Salto lock a test brings in range.
package com.zalletra.doorlock.salto

import android.content.Context
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter

class SaltoSDKWrapper(context: Context) {
    private val prefs = context.getSharedPreferences("salto_sdk", Context.MODE_PRIVATE)

    fun hasKey() = prefs.contains("key")

    fun saveKey(key: String): Completable = Completable.fromAction {
        require(key.isNotBlank()) { "Invalid key" }
        prefs.edit().putString("key", key).apply()
    }

    /** Waits for a lock in range: true when it opened with the key. */
    fun openDoor(): Single<Boolean> = Single.create { e ->
        val key = prefs.getString("key", null) ?: return@create e.onError(IllegalStateException("No Salto key"))
        waiting += key to e
        e.setCancellable { waiting.removeAll { it.second == e } }
    }

    companion object {
        private val waiting = mutableListOf<Pair<String, SingleEmitter<Boolean>>>()

        /** Test side: a lock comes in range and opens for a key [accepts] takes. */
        fun lockInRange(accepts: (String) -> Boolean = { true }) = waiting.toList().forEach { (k, e) -> e.onSuccess(accepts(k)) }
    }
}
