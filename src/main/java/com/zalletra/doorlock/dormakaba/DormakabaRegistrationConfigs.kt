/*
 * Holds the values the LEGIC SDK is started and registered with.
 */
package com.zalletra.doorlock.dormakaba

import com.legic.mobile.sdk.api.types.LcConfirmationMethod

/**
 * What the LEGIC SDK is started and registered with: the partner's credentials when the entity has them, and the
 * server the entity names. [test] marks the test environment.
 */
data class DormakabaRegistrationConfigs(
    val urlTemplateReplacement: String? = null,
    val test: Boolean = false,
    val mobileAppId: Long = 0,
    val techUserEmail: String = "",
    val techUserPassword: String = "",
) {
    /**
     * These getters only rename constructor fields for the code that uses the SDK. The
     * confirmation method is always NONE.
     */
    val serverUrl get() = urlTemplateReplacement
    val mobileAppTechUser get() = techUserEmail
    val mobileAppTechPassword get() = techUserPassword
    val lcConfirmationMethod get() = LcConfirmationMethod.NONE
}
