/*
 * Runs the activity's messages. Code 8193 carries a reader status in arg1, and code 8195 carries a
 * scanned device address in obj, which is passed to onScanSuccess. Messages with any other code
 * skip the switch and reach only the base Handler.
 */
package com.fennoto.sdk;

import android.os.Handler;
import android.os.Message;

class UiHandler extends Handler {
    final JwmSdkActivity activity;

    UiHandler(JwmSdkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 8193:
                switch (msg.arg1) {
                    case BleReader.STATUS_CONNECTING:
                    case BleReader.STATUS_CONNECTED:
                    default:
                        break;
                    // Only STATUS_AWAKE acts: it restarts the key exchange when autoRetryEnabled is
                    // set. Other statuses are ignored.
                    case BleReader.STATUS_AWAKE:
                        if (DeviceFeatures.autoRetryEnabled) {
                            activity.startKeyExchange();
                            break;
                        }
                        break;
                }
                break;
            case 8195:
                // obj must be non-null here or toString throws. BleScanListener supplies it from
                // device.getAddress().
                activity.onScanSuccess(msg.obj.toString());
                break;
        }
        // The base handler runs for every message, after the switch.
        super.handleMessage(msg);
    }
}
