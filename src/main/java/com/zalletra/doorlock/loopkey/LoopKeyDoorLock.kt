/*
 * Unlocks a lock through an HTTP call to a cloud, with nothing to set up locally, so isSetup
 * always answers true and setup completes at once. openDoor builds the request from the stay's
 * credential info and runs it blocking on the io scheduler. A non-2xx reply becomes a
 * LoopKeyException carrying the parsed error. Otherwise the unlock message's successful flag is
 * the result.
 */
package com.zalletra.doorlock.loopkey

import br.com.alneno.indigo.lklib.network.entity.LKCommandError
import br.com.alneno.indigo.lklib.network.entity.LKRemoteUnlockMessage
import com.carlosefonseca.common.utils.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.zalletra.doorlock.DoorLockInterface
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * LoopKey: nothing to set up, the stay names the lock serial and room PIN; the LoopKey cloud at [cloudUrl] unlocks
 * the lock (POST loopkey/locks/{serial}/unlock with the PIN), answering LKRemoteUnlockMessage or LKCommandError.
 */
class LoopKeyDoorLock(private val cloudUrl: String, private val guestConfig: LoopKeyGuestConfig) : DoorLockInterface {
    companion object {
        private val TAG = LoopKeyDoorLock::class.java.simpleName
        private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        /**
         * Created on first use and shared by every instance of this lock.
         */
        private val client by lazy { OkHttpClient() }
    }

    /** The cloud's refusal. */
    class LoopKeyException(val error: LKCommandError) : RuntimeException(error.errorDescription ?: error.toString())

    override fun isSetup(): Single<Boolean> = Single.just(true)

    override fun setup(): Completable = Completable.complete()

    override fun openDoor(): Single<Boolean> = Single.fromCallable {
        val info = guestConfig.credentialInfo
        /**
         * Drops any trailing slash so that a base address ending in "/" still gives a single slash
         * before loopkey.
         */
        val url = cloudUrl.removeSuffix("/") + "/loopkey/locks/${info.lockSerial}/unlock"
        /**
         * The body is a JSON object with one key, pin.
         */
        val body = moshi.adapter(Map::class.java).toJson(mapOf("pin" to info.roomPin)).toRequestBody("application/json".toMediaType())
        /**
         * use closes the response whether parsing succeeds or throws.
         */
        client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
            val text = response.body!!.string()
            Log.d(TAG, "unlock ${info.lockSerial}: ${response.code} $text")
            if (!response.isSuccessful) throw LoopKeyException(moshi.adapter(LKCommandError::class.java).fromJson(text)!!)
            moshi.adapter(LKRemoteUnlockMessage::class.java).fromJson(text)!!.successful
        }
    }.subscribeOn(Schedulers.io())

    override fun toString() = "LoopKeyDoorLock(room=${guestConfig.room})"
}
