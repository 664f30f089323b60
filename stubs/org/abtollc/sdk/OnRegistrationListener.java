// Stand-in for the vendor SIP SDK (org.abtollc.sdk): listener the phone screen implements.
package org.abtollc.sdk;

public interface OnRegistrationListener {
    void onRegistered(long accId);

    void onUnRegistered(long accId);

    void onRegistrationFailed(long accId, int statusCode, String statusText);
}
