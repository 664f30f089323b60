/*
 * Listens for Bluetooth LE scan results. When a device's name is non-empty and equals the
 * activity's broadcast name, ignoring case, it posts that device's address to the activity's
 * callback handler as message code 8195.
 */
package com.fennoto.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;

class BleScanListener implements BluetoothAdapter.LeScanCallback {
    final JwmSdkActivity activity;

    BleScanListener(JwmSdkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceName = device.getName();
        if (deviceName != null && deviceName.length() > 0 && activity.bleBroadcastName.equalsIgnoreCase(deviceName)) {
            Message msgSacnSuccess = activity.callbackHandler.obtainMessage();
            msgSacnSuccess.what = 8195;
            msgSacnSuccess.obj = device.getAddress();
            activity.callbackHandler.sendMessage(msgSacnSuccess);
        }
    }
}
