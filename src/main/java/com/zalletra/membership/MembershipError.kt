package com.zalletra.membership

import java.io.Serializable

/** A failed login: 1 invalid credentials, 2 not implemented, 3 no Flutter engine. */
data class MembershipError(val code: Int, val message: String?) : Serializable
