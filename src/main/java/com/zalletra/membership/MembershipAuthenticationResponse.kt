/*
 * Serializable login result carrying a nullable profile and a nullable error.
 */
package com.zalletra.membership

import java.io.Serializable

data class MembershipAuthenticationResponse(
        var profile: MembershipProfile?,
        var error: MembershipError?
) : Serializable {
}
