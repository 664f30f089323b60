package com.zalletra.membership

/** The entity's membership settings: whether it is on, the shortcut's icon name and the login and logo addresses. */
data class MembershipSettings(
        val enabled: Boolean,
        val buttonIcon: String? = null,
        val authenticationUrl: String? = null,
        val statusBarLogoUrl: String? = null
)
