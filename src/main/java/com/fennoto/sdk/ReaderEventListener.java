/*
 * BleReader calls these from Bluetooth callback threads and from caller threads, not necessarily
 * the main thread.
 */
package com.fennoto.sdk;

/**
 * Receives the reader's status changes and the bytes the lock sends.
 */
public interface ReaderEventListener {
    void onStatusChanged(int newStatus);

    void onDataReceived(byte[] data);
}
