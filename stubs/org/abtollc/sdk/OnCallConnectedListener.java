// Stand-in for the vendor SIP SDK (org.abtollc.sdk): listener the phone screen implements.
package org.abtollc.sdk;

public interface OnCallConnectedListener {
    void onCallConnected(int callId, String remoteContact);
}
