/*
 * Turns a Flutter method-channel reply into the value of a login Single. Every outcome calls
 * onSuccess and never onError. The value is a profile on success, or a
 * MembershipAuthenticationResponse that carries an error code.
 */
package com.zalletra.membership

import com.zalletra.app.t
import io.flutter.plugin.common.MethodChannel
import io.reactivex.SingleEmitter

class MembershipLoginResult(private val emitter: SingleEmitter<MembershipAuthenticationResponse>) : MethodChannel.Result {
    override fun success(result: Any?) {
        if (result != null) {
            // A non-null reply is cast to a map, and the firstName and lastName entries are read
            // with toString.
            val resultValue = result as Map<String,*>
            print(result)
            val profile = MembershipProfile(
                    resultValue["firstName"].toString(),
                    resultValue["lastName"].toString()
            )
            emitter.onSuccess(MembershipAuthenticationResponse(profile, null))
        } else {
            // A null reply is treated like rejected credentials, with code 1.
            emitter.onSuccess(MembershipAuthenticationResponse(null, MembershipError(1, t("invalid_credentials"))))
        }
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        print("error")
        // A channel error is reported the same way as bad credentials, code 1, while code 2 below
        // marks a missing Dart handler.
        emitter.onSuccess(MembershipAuthenticationResponse(null, MembershipError(1, t("invalid_credentials"))))
    }

    override fun notImplemented() {
        print("not implemented")
        emitter.onSuccess(MembershipAuthenticationResponse(null, MembershipError(2, "Not implemented")))
    }
}
