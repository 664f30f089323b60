package com.zalletra.guestassistant

/** Whether the guest may ask for an express checkout. */
enum class CheckoutRequestState { AVAILABLE, UNAVAILABLE }

/** The guest's express checkout: its [state] and, once asked for, the request's [checkoutId]. */
data class CheckoutStatus(val state: CheckoutRequestState, val checkoutId: Int?, val requestedAt: String?, val message: String?)
