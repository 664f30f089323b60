/*
 * Declares the membership contract: Rx streams for status bar, shortcut, settings and
 * authentication state, plus operations to log in, clear authentication and refresh configuration.
 */
package com.zalletra.membership

import com.carlosefonseca.common.extensions.Optional
import com.zalletra.app.EntitySettingsStatus
import com.zalletra.common.ShortcutItem
import com.zalletra.home.v2.NewHomeMenuSection
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

interface MembershipRepositoryInterface {
    /**
     * Optional wraps the section so the stream can signal absence, because RxJava 2 streams cannot
     * emit null.
     */
    val membershipStatusBarObservable: Observable<Optional<NewHomeMenuSection.MembershipStatusBar>>
    val shortcutObservable: Observable<Optional<ShortcutItem>>
    /**
     * A BehaviorSubject replays its latest value to each new subscriber and accepts new values
     * through onNext.
     */
    val settings: BehaviorSubject<MembershipSettings>
    fun clearAuthentication(isFromFlutt: Boolean): Completable
    val isAuthenticated: Observable<Boolean>
    fun login(email: String, password: String): Single<MembershipAuthenticationResponse>
    fun refreshConfig(entityId: Int, entitySettings: EntitySettingsStatus.EntitySettings): Completable
    fun updateMembershipStatusBar(autthResponse: MembershipAuthenticationResponse)
}
