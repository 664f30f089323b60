// Stand-in for the vendor SIP SDK (org.abtollc.sdk): listener the phone screen implements.
package org.abtollc.sdk;

public interface OnIncomingCallListener2 {
    void OnIncomingCall(int callId, String remoteContact, long accountId);

    void OnIncomingCall(int callId, String remoteContact, long accountId, String sipRequest);
}
