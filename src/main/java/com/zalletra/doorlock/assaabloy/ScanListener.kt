/*
 * Connects the SDK's reader callback to one Rx Single. When a reader connection closes, the result
 * is logged with the endpoint info and emitted as Unlocked or Rejected.
 */
package com.zalletra.doorlock.assaabloy

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.carlosefonseca.common.utils.Log
import com.zalletra.doorlock.assaabloy.AssaAbloySDKWrapper.LockStatus
import io.reactivex.SingleEmitter

/** Hands the SDK's reader events to a scan's [emitter]: an opened lock is Unlocked, a refusal Rejected. */
class ScanListener(private val emitter: SingleEmitter<LockStatus>, private val wrapper: AssaAbloySDKWrapper) : ReaderConnectionListener {
    override fun onReaderConnectionClosed(reader: Reader, opened: Boolean) {
        Log.r(AssaAbloySDKWrapper.TAG, "$reader opened=$opened, ${wrapper.mobileKeys.endpointInfo}")
        // A SingleEmitter keeps only its first result, so later closings during the same scan are
        // ignored.
        emitter.onSuccess(if (opened) LockStatus.Unlocked else LockStatus.Rejected)
    }
}
