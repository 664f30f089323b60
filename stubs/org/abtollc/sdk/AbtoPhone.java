// Stand-in for the vendor SIP SDK's phone (org.abtollc.sdk): no PBX here. It keeps its account and calls;
// a test plays the network with answerRegistration, incomingCall and remoteHangUp.
package org.abtollc.sdk;

import java.util.ArrayList;
import java.util.List;

public class AbtoPhone {
    /** A call the phone holds. */
    public static class Call {
        public final int callId;
        public final String remoteContact;
        public boolean connected;

        Call(int callId, String remoteContact) {
            this.callId = callId;
            this.remoteContact = remoteContact;
        }
    }

    private final List<Call> calls = new ArrayList<>();
    private int nextCallId = 1;
    private long accountId = 0;
    private boolean registered;
    public String domain, user, password;
    public boolean microphoneMute, speakerphoneOn;
    public float speakerLevel = 1f, microphoneLevel = 1f;
    private OnCallConnectedListener2 connected;
    private OnCallDisconnectedListener2 disconnected;
    private OnIncomingCallListener2 incoming;
    private OnRegistrationListener registration;

    public void setCallConnectedListener(OnCallConnectedListener2 l) { connected = l; }
    public void setCallDisconnectedListener(OnCallDisconnectedListener2 l) { disconnected = l; }
    public void setIncomingCallListener(OnIncomingCallListener2 l) { incoming = l; }
    public void setRegistrationStateListener(OnRegistrationListener l) { registration = l; }
    /**
     * These four setters only store the value and change no audio, whereas the vendor phone
     * applies mute, speakerphone and levels to the call's audio.
     */
    public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }
    public void setSpeakerphoneOn(boolean on) { speakerphoneOn = on; }
    public void setSpeakerLevel(float level) { speakerLevel = level; }
    public void setMicrophoneLevel(float level) { microphoneLevel = level; }
    public long getCurrentAccountId() { return accountId; }
    public boolean isRegistered() { return registered; }
    public List<Call> getActiveCalls() { return new ArrayList<>(calls); }

    /** Replaces the account and sends its registration; the network answers it. */
    public long register(String domain, String user, String password) {
        this.domain = domain;
        this.user = user;
        this.password = password;
        registered = false;
        return ++accountId;
    }

    public int startCall(String contact, long accId) {
        Call c = new Call(nextCallId++, contact);
        calls.add(c);
        return c.callId;
    }

    /**
     * statusCode and video are ignored, so every answer connects the call, whereas a SIP phone
     * sends statusCode as its response to the INVITE and only a final success response connects.
     */
    public void answerCall(int callId, int statusCode, boolean video) {
        Call c = find(callId);
        if (c == null) return;
        c.connected = true;
        if (connected != null) connected.onCallConnected(callId, c.remoteContact, null);
    }

    public void hangUp(int callId) { end(callId, 200, "OK"); }

    public void rejectCall(int callId) { end(callId, 603, "Decline"); }

    // The network

    /** The PBX answers the registration: 200 registers, anything else fails it. */
    public void answerRegistration(int statusCode, String statusText) {
        registered = statusCode == 200;
        if (registration == null) return;
        if (registered) registration.onRegistered(accountId);
        else registration.onRegistrationFailed(accountId, statusCode, statusText);
    }

    public int incomingCall(String remoteContact) {
        Call c = new Call(nextCallId++, remoteContact);
        calls.add(c);
        if (incoming != null) incoming.OnIncomingCall(c.callId, remoteContact, accountId, "INVITE");
        return c.callId;
    }

    public void remoteHangUp(int callId) { end(callId, 200, "BYE"); }

    private Call find(int callId) {
        for (Call c : calls) if (c.callId == callId) return c;
        return null;
    }

    private void end(int callId, int statusCode, String message) {
        Call c = find(callId);
        if (c == null) return;
        calls.remove(c);
        if (disconnected != null) disconnected.onCallDisconnected(callId, c.remoteContact, statusCode, message, null);
    }
}
