/*
 * Logs a Throwable from the membership login stream, with its trace, under the repository's tag.
 */
package com.zalletra.membership

import com.zalletra.showLogAndTrace
import io.reactivex.functions.Consumer

object MembershipLoginErrorConsumer: Consumer<Throwable> {

    override fun accept(t: Throwable) {
        showLogAndTrace(MembershipRepository.TAG, t)

    }

}
