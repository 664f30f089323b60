// Stand-in for the Assa Abloy mobile keys SDK's BLE part (a vendor's, not to be had here): scan settings, opening
// triggers and the reader connection results, the members the app calls.
package com.assaabloy.mobilekeys.api.ble

import android.content.Context

/** A lock reader in range: its signal strength and the lock service code it opens for. */
data class Reader(val name: String, val rssi: Int, val lockServiceCode: Int)

/** Decides which of the readers in range to open, if any. */
interface OpeningTrigger {
    fun pick(readers: List<Reader>): Reader?
}

/** Opens a reader held right at the phone. */
class TapOpeningTrigger(context: Context) : OpeningTrigger {
    override fun pick(readers: List<Reader>) = readers.firstOrNull { it.rssi >= -40 }
}

enum class ScanMode { OPTIMIZE_PERFORMANCE }

enum class RssiSensitivity { HIGH }

class ScanConfiguration private constructor(triggers: Array<OpeningTrigger>, code: Int) {
    val rootOpeningTrigger = triggers.toMutableList()
    var lockServiceCodes = listOf(code)
        private set

    fun setLockServiceCodes(vararg codes: Int?) { lockServiceCodes = codes.filterNotNull() }

    class Builder(private val triggers: Array<OpeningTrigger>, private val code: Int) {
        fun setScanMode(mode: ScanMode) = this
        fun setRssiSensitivity(sensitivity: RssiSensitivity) = this
        fun build() = ScanConfiguration(triggers, code)
    }
}

interface ReaderConnectionListener {
    fun onReaderConnectionClosed(reader: Reader, opened: Boolean)
}

/** Passes the reader connection results to the listener registered on it. */
class ReaderConnectionCallback(context: Context) {
    private var listener: ReaderConnectionListener? = null

    fun registerReceiver(listener: ReaderConnectionListener) {
        this.listener = listener
        registered += this
    }

    fun unregisterReceiver() { registered -= this }

    companion object {
        private val registered = mutableSetOf<ReaderConnectionCallback>()
        internal fun closed(reader: Reader, opened: Boolean) =
            registered.toList().forEach { it.listener?.onReaderConnectionClosed(reader, opened) }
    }
}
