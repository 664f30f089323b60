/*
 * Restarts the reader's scan: it stops the scan, waits retryDelay, starts it again in the same
 * mode, then schedules the activity's timeout task after scanTimeout. A scanMode of 1 uses the
 * plain scan; any other value filters by broadcast name.
 */
package com.fennoto.sdk;

class ScanCycleTask implements Runnable {
    final JwmSdkActivity activity;

    ScanCycleTask(JwmSdkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (1 == BleReader.scanMode) {
            DeviceFeatures.reader.stopScan();
        } else {
            DeviceFeatures.reader.stopFilteredScan();
        }
        activity.sleepMillis(BleReader.retryDelay);
        if (1 == BleReader.scanMode) {
            DeviceFeatures.reader.startScan();
        } else {
            DeviceFeatures.reader.startFilteredScan(activity.bleBroadcastName);
        }
        activity.timerHandler.postDelayed(activity.timeoutTask, BleReader.scanTimeout);
    }
}
