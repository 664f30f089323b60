/*
 * Models the popup's states as a sealed class. Input and Error carry the form data, while
 * Authenticating and Completed are singletons with translated status text. Error shows its own
 * message, which may be null.
 */
package com.zalletra.membership

import com.zalletra.app.t

/** The login popup's states. */
sealed class MembershipFragmentViewState {
    /** The text shown under the title, if any. */
    open fun getStatus(): String? = null

    /** The form, holding [existingData] as it is typed. */
    data class Input(val existingData: MembershipRequest) : MembershipFragmentViewState()

    object Authenticating : MembershipFragmentViewState() {
        override fun getStatus() = t("label_authenticating")
    }

    object Completed : MembershipFragmentViewState() {
        override fun getStatus() = t("label_login_success")
    }

    /** A failed login with the form's data, to refill it on retry. */
    data class Error(val existingData: MembershipRequest, val message: String?) : MembershipFragmentViewState() {
        override fun getStatus() = message
    }
}
