/*
 * Runs the blocking connect-and-wake sequence on the shared DeviceFeatures reader for the
 * activity's scanAddress. It writes the outcome into the activity's bleConnected, openStatus,
 * bluetoothMessage and scanFinished fields. Every connect and wake blocks this thread, so it
 * belongs on a background thread.
 */
package com.fennoto.sdk;

class ConnectTask implements Runnable {
    final JwmSdkActivity activity;

    ConnectTask(JwmSdkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The same timeout applies to every connect attempt.
        int timeout = BleReader.connectTimeout;
        // Cleared first, so the activity doesn't see a true left from an earlier run while
        // attempts are running.
        activity.bleConnected = false;
        int i = 0;
        // Up to connectRetryCount attempts. A failed connect waits retryDelay. A connect whose
        // wakeUp fails is disconnected and waits disconnectDelay before the next try.
        while (i < BleReader.connectRetryCount) {
            if (!DeviceFeatures.reader.connect(activity.scanAddress, activity.stateListener, timeout)) {
                activity.sleepMillis(BleReader.retryDelay);
            } else {
                activity.sleepMillis(BleReader.wakeUpDelay);
                // With the defaults, three failed connects take about 3 x (5000 + 300) = 15900 ms
                // before the connect-failed status.
                activity.bleConnected = DeviceFeatures.reader.wakeUp();
                if (activity.bleConnected) {
                    break;
                }
                activity.requestBluetoothOpen();
                DeviceFeatures.reader.disconnect();
                activity.sleepMillis(BleReader.disconnectDelay);
            }
            i++;
        }
        // Reaching the limit means no attempt woke the reader. The reader's current connection
        // state decides which failure is reported.
        if (i == BleReader.connectRetryCount) {
            if (DeviceFeatures.reader.isConnected()) {
                activity.openStatus = -2147483638;
                activity.bluetoothMessage = "Bluetooth wake up failed";
                return;
            }
            activity.openStatus = -2147483645;
            activity.bluetoothMessage = "Bluetooth connect failed";
            return;
        }
        // OpenFinishTask keeps polling while this status holds.
        activity.openStatus = -2147483639;
        activity.bluetoothMessage = "Bluetooth open timeout: finish wake up";
        // Only the success path touches scanFinished; the failure returns leave it unchanged.
        activity.scanFinished = false;
    }
}
