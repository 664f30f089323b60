/*
 * Serializable pair of member names, held as the profile inside an authentication response.
 */
package com.zalletra.membership

import java.io.Serializable

data class MembershipProfile(
        var firstname: String,
        var lastname: String
) : Serializable
