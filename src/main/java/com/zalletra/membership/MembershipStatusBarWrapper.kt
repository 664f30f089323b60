package com.zalletra.membership

import com.zalletra.home.v2.NewHomeMenuSection

/** The status bar, or null while signed out (Rx streams can't carry null). */
data class MembershipStatusBarWrapper(val statusBar: NewHomeMenuSection.MembershipStatusBar?)
