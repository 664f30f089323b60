// Stand-in for the vendor SIP SDK (org.abtollc.sdk): listener the phone screen implements.
package org.abtollc.sdk;

public interface OnCallDisconnectedListener2 {
    void onCallDisconnected(int callId, String remoteContact, int statusCode, String statusMessage);

    void onCallDisconnected(int callId, String remoteContact, int statusCode, String statusMessage, String sipPacket);
}
