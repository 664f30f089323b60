/*
 * Contract for the user store: a stream replaying the current user, and a way to replace that
 * user.
 */
package com.zalletra.guestassistant.user

import io.reactivex.Completable
import io.reactivex.Observable

interface UserRepositoryInterface {
    /** The current user, replayed to each subscriber. */
    val userObservable: Observable<User>

    /** Stores [user] as the current one. */
    fun register(user: User): Completable
}
