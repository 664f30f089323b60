package com.zalletra.home.v2

/** Sections of the home menu. */
sealed class NewHomeMenuSection {
    /** The signed-in member's bar: name, level, points, card number and logo address. */
    data class MembershipStatusBar(val name: String, val level: String, val points: String, val cardNumber: String, val logoUrl: String) : NewHomeMenuSection()
}
