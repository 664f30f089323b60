/*
 * Links the login fragment to its view model and adds logging helpers tagged with the caller's
 * class name. performTask calls runTask at once, passes the resulting Single through
 * viewModel.login and reports on the main thread. A reply that carries an error counts as a
 * failure, and its message is wrapped in an Exception.
 */
package com.zalletra.membership

import com.carlosefonseca.common.utils.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign

/** Runs the login [runTask] through the view model's states, then [onSuccess] with the profile or [onFailure]. */
internal fun AuthenticationDialogFragment.performTask(
        runTask: () -> Single<MembershipAuthenticationResponse>,
        onSuccess: (MembershipProfile?) -> Unit,
        onFailure: (Throwable) -> Unit
) {
    disposables += viewModel.login(runTask())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (it.error == null) onSuccess(it.profile) else onFailure(Exception(it.error?.message)) }, onFailure)
}

internal inline fun Any.log(message: () -> String) = Log.i(this::class.java.simpleName, message())

internal inline fun Any.debug(message: () -> String) = Log.d(this::class.java.simpleName, message())
