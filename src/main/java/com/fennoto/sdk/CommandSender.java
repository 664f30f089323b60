/*
 * run passes the frame to the shared DeviceFeatures.reader and discards the write's boolean
 * result.
 */
package com.fennoto.sdk;

/**
 * Writes one framed command through the reader, off the calling thread.
 */
class CommandSender implements Runnable {
    private final byte[] frame;

    CommandSender(JwmSdkActivity activity, byte[] payload, byte[] frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        DeviceFeatures.reader.write(frame);
    }
}
