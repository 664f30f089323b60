package com.zalletra.membership

/** The login sent to Flutter as JSON; the popup's form keeps what is typed in it. */
data class MembershipRequest(var email: String, var password: String)
