/*
 * Only logs the outcome at debug level, under its class name.
 */
package com.fennoto.sdk;

import android.util.Log;

/**
 * Reports the outcome of an NFC key write.
 */
class SdkSession {
    private static final String TAG = SdkSession.class.getSimpleName();

    void notifyResult(boolean success) {
        Log.d(TAG, success ? "NFC key written" : "NFC key write failed");
    }
}
