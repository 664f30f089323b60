/*
 * Finishes an open-door attempt. It waits up to openTimeout for openStatus to leave a fixed
 * waiting code, then stops scanning, requests Bluetooth open and disconnects the reader. It clears
 * the shared receive state, then reports the status and message to the open-door callback, and to
 * the scan callback if the device was never opened.
 */
package com.fennoto.sdk;

class OpenFinishTask implements Runnable {
    final JwmSdkActivity activity;

    OpenFinishTask(JwmSdkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Wait in 200 ms steps while the wake-up-finished status is still set
        for (int step = 0; step < activity.openTimeout / 200; step++) {
            try {
                Thread.sleep(200);
                if (activity.openStatus != -2147483639) {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        activity.setBleScanning(false);
        activity.requestBluetoothOpen();
        if (DeviceFeatures.reader != null) {
            DeviceFeatures.reader.disconnect();
        }
        // Only when the status never changed are the received byte count and, if any bytes
        // arrived, their decoded text appended to the message.
        if (activity.openStatus == -2147483639) {
            activity.bluetoothMessage = activity.bluetoothMessage + String.format("recvLength = %d", activity.btRecvLength);
            if (activity.btRecvLength > 0) {
                activity.bluetoothMessage += String.format(", recvBuf = %s", AsciiDecoder.decode(activity.recvBuffer, 0, activity.btRecvLength));
            }
        }
        // Zeroing the length and the buffer here means the next attempt starts with empty receive
        // state.
        activity.btRecvLength = 0;
        for (int i = 0; i < activity.recvBuffer.length; i++) {
            activity.recvBuffer[i] = 0;
        }
        if (activity.openDoorCallback != null) {
            activity.openDoorCallback.OnOpenDoorResult(activity.openStatus, activity.bluetoothMessage, "");
        }
        // This fires only when a scan callback is set and bleOpened is false.
        if (!(activity.bleScanCallback == null || activity.bleOpened)) {
            activity.bleScanCallback.OnScanResult(-2147479545, "Bluetooth scan failed", "");
        }
        activity.sleepMillis(BleReader.disconnectDelay);
    }
}
