/*
 * An opening trigger that picks one of the readers the SDK offers and reports the chosen reader
 * through the callback.
 */
package com.zalletra.doorlock.assaabloy

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.Reader

/** Opens the reader with the strongest signal, the one closest to the phone, and passes it to [onReader]. */
class ClosestLockTrigger(private val onReader: (Reader) -> Unit) : OpeningTrigger {
    /**
     * The highest rssi wins, so -60 is picked over -75. With no readers it returns null and the
     * callback is not called.
     */
    override fun pick(readers: List<Reader>) = readers.maxByOrNull { it.rssi }?.also(onReader)
}
