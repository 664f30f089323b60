/*
 * Keeps a call log as a JSON array in AppStorage and mirrors every change to Flutter by invoking
 * callLog on the given channel. It also holds one shared ringtone. Each change reads the whole
 * log, edits a copy, then stores and sends the whole list.
 */
package com.zalletra.voip

import android.media.Ringtone
import android.media.RingtoneManager
import com.carlosefonseca.common.CFApp
import com.google.gson.Gson
import com.zalletra.common.objects.AppStorage
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Completable

/** The ring tone and the stored call log, which goes to the Flutter side on the VoIP channel. */
object VoipHelper {
    private const val LOG_KEY = "voip_call_log"
    private val gson = Gson()
    private var ringtone: Ringtone? = null

    private val storage get() = AppStorage.getInstance(CFApp.storedContext)

    private val callLog: List<VoipCallLog>
        get() = (storage.get(LOG_KEY) as String?)?.let { gson.fromJson(it, Array<VoipCallLog>::class.java).toList() } ?: listOf()

    private fun save(log: List<VoipCallLog>, channel: MethodChannel) {
        val json = gson.toJson(log)
        storage.set(LOG_KEY, json)
        channel.invokeMethod("callLog", json)
    }

    private fun updateCurrent(channel: MethodChannel, change: (VoipCallLog) -> VoipCallLog) {
        val log = callLog.toMutableList()
        // The newest active entry is the current call. With none active, nothing is saved or sent.
        val i = log.indexOfLast { it.active }
        if (i >= 0) save(log.apply { set(i, change(get(i))) }, channel)
    }

    fun addCallLog(call: VoipCallLog, channel: MethodChannel) = save(callLog + call, channel)

    fun pickUpCallToLog(channel: MethodChannel) = updateCurrent(channel) { it.copy(pickedUp = true) }

    /** Closes the current call with its end time. */
    fun endCurrentCallToLog(channel: MethodChannel): Completable = Completable.fromAction {
        // Runs only when subscribed; end is in epoch milliseconds.
        updateCurrent(channel) { it.copy(active = false, end = System.currentTimeMillis()) }
    }

    fun starRignTone() {
        // Fetched once and reused until stopRingTone clears it, so repeated starts play the same
        // tone.
        if (ringtone == null) ringtone = RingtoneManager.getRingtone(CFApp.storedContext,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        ringtone?.play()
    }

    fun stopRingTone() {
        ringtone?.stop()
        ringtone = null
    }
}
