/*
 * Maps each stage of door-lock setup to the title, subtitle, optional instructions and buttons the
 * setup screen shows. Texts are looked up from string ids through the stored application context
 * each time they are read. Button handlers get the clicked view, find its fragment, and then
 * either call setup on that fragment's SetupDoorLockFragmentViewModel or finish the activity. The
 * intro and the error share this setup-or-close pair, SettingUp has a button with no action, and
 * Done only closes.
 */
package com.zalletra.doorlock.integration

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.carlosefonseca.common.CFApp
import com.zalletra.doorlock.integration.SetupDoorLockFragmentViewModel.SingleButton
import com.zalletra.doorlock.integration.SetupDoorLockFragmentViewModel.TwoButtons
import com.zalletra.doorlockassaabloy.integration.R

/** What the door-lock setup screen shows; the buttons act on the screen of the view they are clicked in. */
abstract class SetupUiState(private val titleId: Int, private val subtitleId: Int, private val instructionsId: Int? = null) {
    /**
     * Getters instead of stored values, so each read looks the text up again and a subclass can
     * replace it.
     */
    open val title: String get() = str(titleId)
    open val subtitle: String get() = str(subtitleId)
    /**
     * Null when the state has no instructions id.
     */
    open val instructions: String? get() = instructionsId?.let(::str)

    /** The guest is checked in: set the key up now or later. */
    object CheckedInIntro : SetupUiState(R.string.doorlock_intro_title, R.string.doorlock_intro_subtitle, R.string.doorlock_intro_instructions), TwoButtons {
        override val left get() = str(R.string.doorlock_setup)
        // Starts setup on the view model of the fragment that holds the clicked view.
        override val onLeft = { v: View -> viewModel(v).setup() }
        override val right get() = str(R.string.doorlock_later)
        override val onRight = { v: View -> finish(v) }
        // Cancelling does nothing in each state here.
        override val onCancel = {}
    }

    object SettingUp : SetupUiState(R.string.doorlock_setting_up_title, R.string.doorlock_setting_up_subtitle), SingleButton {
        override val buttonText get() = str(R.string.doorlock_please_wait)
        /**
         * Null leaves the waiting button without a click action while setup runs.
         */
        override val onButton: ((View) -> Unit)? = null
        override val onCancel = {}
    }

    object Done : SetupUiState(R.string.doorlock_done_title, R.string.doorlock_done_subtitle, R.string.doorlock_done_instructions), SingleButton {
        override val buttonText get() = str(R.string.doorlock_ok)
        override val onButton = { v: View -> finish(v) }
        override val onCancel = {}
    }

    /** The setup failed with [text]: try again or close. */
    data class Error(val text: String) : SetupUiState(R.string.doorlock_error_title, R.string.doorlock_error_title), TwoButtons {
        /**
         * The error text replaces the subtitle resource.
         */
        override val subtitle get() = text
        override val left get() = str(R.string.doorlock_retry)
        override val onLeft = { v: View -> viewModel(v).setup() }
        override val right get() = str(R.string.doorlock_close)
        override val onRight = { v: View -> finish(v) }
        override val onCancel = {}
    }

    companion object {
        private fun str(id: Int) = CFApp.storedContext.getString(id)

        /**
         * findFragment throws IllegalStateException when the view is not inside a fragment. The
         * provider returns that fragment's existing view model, the same one its screen uses.
         */
        private fun viewModel(v: View) =
            ViewModelProviders.of(FragmentManager.findFragment<Fragment>(v)).get(SetupDoorLockFragmentViewModel::class.java)

        /**
         * Finishes the hosting activity. If the fragment has no activity, activity is null and
         * nothing happens.
         */
        private fun finish(v: View) {
            FragmentManager.findFragment<Fragment>(v).activity?.finish()
        }
    }
}
