package com.fennoto.sdk;

import com.fennoto.sdk.ReaderTimings;

class ScanCycleTask implements Runnable {
    final JwmSdkActivity activity;

    ScanCycleTask(JwmSdkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // scanMode 1 scans unfiltered; any other value filters by bleBroadcastName. The scan is
        // stopped, then restarted after retryDelay, and timeoutTask is re-armed for scanTimeout.
        if (1 == ReaderTimings.scanMode) {
            DeviceFeatures.reader.stopScan();
        } else {
            DeviceFeatures.reader.stopFilteredScan();
        }
        activity.sleepMillis(ReaderTimings.retryDelay);
        if (1 == ReaderTimings.scanMode) {
            DeviceFeatures.reader.startScan();
        } else {
            DeviceFeatures.reader.startFilteredScan(activity.bleBroadcastName);
        }
        activity.timerHandler.postDelayed(activity.timeoutTask, ReaderTimings.scanTimeout);
    }
}
