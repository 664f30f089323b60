/*
 * Reads a lock's reply bytes. The first byte decides whether access was granted and goes into the
 * denial text, and the whole reply is kept as hex.
 */
package com.zalletra.doorlock.dormakaba

import android.content.Context
import com.zalletra.R

/** A lock's LC message: its first byte is the lock's answer, 0 when it granted access, else the refusal's code. */
class BLEDataHandler(data: ByteArray?) {
    /**
     * Null or empty data leaves answer null, so access is not granted.
     */
    private val answer = data?.firstOrNull()?.toInt()
    val isAccessGranted = answer == 0
    /**
     * Bytes 0x00 0x1A give "001A", and null data gives null.
     */
    val messageString = data?.joinToString("") { "%02X".format(it) }

    fun getInterpretedMessageString(context: Context): String =
        if (isAccessGranted) context.getString(R.string.dormakaba_access_granted)
        else context.getString(R.string.dormakaba_access_denied, answer)
}
