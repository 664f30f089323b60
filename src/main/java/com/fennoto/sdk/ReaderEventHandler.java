/*
 * Forwards reader events to the activity. Status changes are posted to its callback handler as
 * message 8193, with the status in arg1. Received data is appended to the shared receive buffer
 * and then parsed.
 */
package com.fennoto.sdk;

import android.os.Message;

class ReaderEventHandler implements ReaderEventListener {
    final JwmSdkActivity activity;

    ReaderEventHandler(JwmSdkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStatusChanged(int newStatus) {
        Message msg = activity.callbackHandler.obtainMessage();
        msg.what = 8193;
        msg.arg1 = newStatus;
        activity.callbackHandler.sendMessage(msg);
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Copying is clipped to the free space. With a 64-byte buffer holding 60 bytes, a 10-byte
        // chunk copies only 4, yet parseBluetoothReply still gets all 10.
        int space = Math.max(activity.recvBuffer.length - activity.btRecvLength, 0);
        int count = Math.min(data.length, space);
        for (int i = 0; i < count; i++) {
            activity.recvBuffer[activity.btRecvLength + i] = data[i];
        }
        activity.btRecvLength += count;
        activity.parseBluetoothReply(data);
    }
}
