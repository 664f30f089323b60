/*
 * Provides Rx functions for the membership streams. One combines the enabled and signed-in flags,
 * and the other unwraps the status-bar wrapper into an Optional.
 */
package com.zalletra.membership

import com.carlosefonseca.common.extensions.Optional
import com.zalletra.home.v2.NewHomeMenuSection
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

/** The login shortcut shows while membership is enabled and nobody is signed in. */
class MembershipCombineFunction : BiFunction<Boolean, Boolean, Boolean> {
    /**
     * Enabled true with authenticated false gives true; every other pair gives false.
     */
    override fun apply(enabled: Boolean, authenticated: Boolean) = enabled && !authenticated
}

class MapOptionalFunction : Function<MembershipStatusBarWrapper, Optional<NewHomeMenuSection.MembershipStatusBar>> {
    override fun apply(t: MembershipStatusBarWrapper) = Optional(t.statusBar)
}
