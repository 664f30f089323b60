/*
 * One-method interface, so callers can pass a lambda for the result.
 */
package com.fennoto.sdk;

/**
 * Result of an open or NFC request: 0 or an error code, a message and the data read.
 */
public interface OpenDoorResultCallBack {
    void OnOpenDoorResult(int result, String message, String data);
}
