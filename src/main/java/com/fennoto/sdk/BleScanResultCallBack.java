/*
 * One-method interface, so Java 8 and Kotlin callers can pass a lambda.
 */
package com.fennoto.sdk;

/**
 * Result of the scan for the lock: 0 or an error code, a message and the broadcast name.
 */
public interface BleScanResultCallBack {
    void OnScanResult(int result, String message, String name);
}
