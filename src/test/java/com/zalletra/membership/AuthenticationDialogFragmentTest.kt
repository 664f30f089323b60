/*
 * Robolectric tests of the membership login dialog, attached to a FragmentActivity alongside a
 * running Flutter engine whose Dart side answers login. That handler succeeds with answer when a
 * test sets it, errors with 401 otherwise, and records every login's arguments in logins. login
 * fills the form's two fields, clicks the positive button and idles; state reads the view model's
 * uiState. The tests cover form validation, success reaching Completed and closing the host, and
 * an error whose retry refills the form.
 */
package com.zalletra.membership

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalletra.R
import com.zalletra.flutterModule.dart
import com.zalletra.flutterModule.resetFlutter
import com.zalletra.flutterModule.runningEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthenticationDialogFragmentTest {
    private val fragment = AuthenticationDialogFragment()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val logins = ArrayList<Any?>()
    private var answer: Map<String, String>? = null

    @Before
    fun setUp() {
        runningEngine()
        // With answer left null every login fails, which the error test relies on.
        dart("Membership/membership", "login", logins) { r -> answer?.let { r.success(it) } ?: r.error("401", null, null) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
    }

    @After
    fun tearDown() = resetFlutter()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The form's first child holds the email field and then the password field; the lookup runs
     * afresh on each call, so it reads whatever form is showing at that moment.
     */
    private fun fields() = fragment.view!!.findViewById<LinearLayout>(R.id.custom_content).let { form ->
        (form.getChildAt(0) as LinearLayout).let { it.getChildAt(0) as EditText to it.getChildAt(1) as EditText }
    }
    private fun login(email: String, password: String) {
        fields().first.setText(email)
        fields().second.setText(password)
        fragment.view!!.findViewById<Button>(R.id.positive_btn).performClick()
        idle()
    }
    private fun state() = fragment.viewModel.uiState.value

    @Test
    fun anInvalidFormDoesNotLogIn() {
        assertEquals(listOf("Email", "Password", "Sign in"), listOf(fields().first.hint, fields().second.hint,
            fragment.view!!.findViewById<Button>(R.id.positive_btn).text).map { it.toString() })
        // Neither a malformed email nor an empty password leaves Input or reaches Dart, so logins
        // stays empty.
        login("not-an-email", "secret")
        login("ana@mail.com", "")
        assertTrue(state() is MembershipFragmentViewState.Input)
        assertEquals(0, logins.size)
    }

    @Test
    fun aValidFormReachesCompleted() {
        answer = mapOf("firstName" to "Ana", "lastName" to "Lima")
        login("ana@mail.com", "secret")
        assertEquals(MembershipFragmentViewState.Completed, state())
        assertTrue(fragment.membershipRepo.isAuthenticated.blockingFirst())
        // In Completed the positive button closes the dialog by finishing the host activity.
        fragment.view!!.findViewById<Button>(R.id.positive_btn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailureShowsErrorAndRetryRefillsTheForm() {
        login("ana@mail.com", "wrong")
        // The Error state keeps the request that failed, and pressing the positive button from
        // there puts its email and password back into the form.
        assertEquals(MembershipRequest("ana@mail.com", "wrong"), (state() as MembershipFragmentViewState.Error).existingData)
        assertEquals("Error", fragment.view!!.findViewById<TextView>(R.id.title).text.toString())
        fragment.view!!.findViewById<Button>(R.id.positive_btn).performClick()
        idle()
        assertEquals("ana@mail.com", fields().first.text.toString())
        assertEquals("wrong", fields().second.text.toString())
    }
}
