// Stand-in for the vendor SIP SDK (org.abtollc.sdk): listener the phone screen implements.
package org.abtollc.sdk;

public interface OnCallErrorListener {
    void onCallError(String remoteContact, int statusCode, String message);
}
