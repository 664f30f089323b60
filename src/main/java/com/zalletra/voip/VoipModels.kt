package com.zalletra.voip

/** What the guest chose for a call whose SIP id is not known yet. */
enum class CallActionIntention { Unknown, PickUp, Reject }

/** Call states sent to the Flutter side. */
enum class VoipCallState { Unknown, Dialing, Connecting, Connected }

/** A call shown on the Flutter call pages. */
data class VoipCallFlutter(val caller: String?, val incoming: Boolean, val duration: String, val muted: Boolean, val callId: Int)

/** Why registration did not start, or that it failed, for the Flutter side. */
data class VoipRegistrationStatus(val status: String, val requiredWiFi: String?)

/** A call log entry; the last active one is the current call. */
data class VoipCallLog(val name: String, val number: String, val callId: Int, val active: Boolean, val incoming: Boolean,
                       val start: Long = System.currentTimeMillis(), val pickedUp: Boolean = false, val end: Long? = null)
