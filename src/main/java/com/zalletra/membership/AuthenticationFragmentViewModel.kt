/*
 * Holds the login popup's state in a subject that replays its latest value to the view.
 */
package com.zalletra.membership

import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/** The login popup's state, starting with an empty form. */
class AuthenticationFragmentViewModel {
    val uiState: BehaviorSubject<MembershipFragmentViewState> =
            BehaviorSubject.createDefault(MembershipFragmentViewState.Input(MembershipRequest("", "")))

    /** Runs [task]: Authenticating while it runs, then Completed, or Error with the form's data. */
    fun login(task: Single<MembershipAuthenticationResponse>): Single<MembershipAuthenticationResponse> {
        // Captured before the task runs, so Error can refill the form with what was typed. Outside
        // Input it falls back to empty fields.
        val data = (uiState.value as? MembershipFragmentViewState.Input)?.existingData ?: MembershipRequest("", "")
        return task
                .doOnSubscribe { uiState.onNext(MembershipFragmentViewState.Authenticating) }
                .doOnSuccess {
                    // A reply with an error still succeeds for Rx, so it is mapped to Error here.
                    // Only a reply without an error gives Completed.
                    uiState.onNext(it.error?.let { e -> MembershipFragmentViewState.Error(data, e.message) }
                            ?: MembershipFragmentViewState.Completed)
                }
                .doOnError { uiState.onNext(MembershipFragmentViewState.Error(data, it.message)) }
    }
}
