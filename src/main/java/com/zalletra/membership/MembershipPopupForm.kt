/*
 * Builds a login form in code over a shared MembershipRequest. ui makes a new layout and a
 * Completable that, while subscribed, copies both fields into data on every change. textChanges
 * emits the current text on subscribe, so data is synced at once. isValid checks the trimmed email
 * against the platform pattern and requires a non-empty password.
 */
package com.zalletra.membership

import android.content.Context
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.jakewharton.rxbinding3.widget.textChanges
import com.zalletra.app.t
import io.reactivex.Completable
import io.reactivex.Observable

/** The login form: email and password fields filled from [data], which keeps what is typed. */
class MembershipPopupForm(private val context: Context, private val data: MembershipRequest) {
    private val emailField = field(t("label_email"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, data.email)
    private val passwordField = field(t("label_password"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, data.password)

    /**
     * Trimmed so that spaces around the address do not fail the pattern; the password keeps its
     * spaces.
     */
    val email get() = emailField.text.toString().trim()
    val password get() = passwordField.text.toString()
    val isValid get() = Patterns.EMAIL_ADDRESS.matcher(email).matches() && password.isNotEmpty()

    /** The form's layout, and the work that copies the fields into the data while it is shown. */
    val ui: Pair<View, Completable>
        get() = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(emailField)
            addView(passwordField)
        } to Observable.merge(emailField.textChanges(), passwordField.textChanges())
                .doOnNext { data.email = email; data.password = password }
                .ignoreElements()

    private fun field(label: String?, type: Int, text: String) = EditText(context).apply {
        hint = label
        inputType = type
        setText(text)
    }
}
