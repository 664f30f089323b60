/*
 * Shows the door lock setup popup and redraws it from each state its view model emits. The view
 * model is fetched lazily and configured with the SKIP_INTRO argument, which defaults to false
 * when absent. Each emission fills the three text fields, then sets up the buttons according to
 * whether the state carries one button or two. The subscription is held from onViewCreated until
 * onDestroyView.
 */
package com.zalletra.doorlock.integration

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.carlosefonseca.common.extensions.subscribeLogs
import com.zalletra.app.AppObservables
import com.zalletra.doorlockassaabloy.integration.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class SetupDoorLockFragment : Fragment(), CoroutineScope {
    override val coroutineContext = Dispatchers.Main

    companion object {
        private val TAG = SetupDoorLockFragment::class.java.simpleName
    }

    /**
     * setup runs on first access, once per fragment instance. A fragment recreated after a
     * configuration change gets the retained view model and calls setup on it again.
     */
    private val viewModel: SetupDoorLockFragmentViewModel by lazy {
        ViewModelProviders.of(this).get(SetupDoorLockFragmentViewModel::class.java).apply {
            setup(arguments?.getBoolean("SKIP_INTRO") ?: false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.setup_popup, container, false)

    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // SRC_ATOP tints the header background with the theme colour while keeping the drawable's
        // own transparency.
        view.findViewById<ImageView>(R.id.header_icon).background.setColorFilter(AppObservables.getCurrentTheme().colorOverWhite, PorterDuff.Mode.SRC_ATOP)
        view.findViewById<TextView>(R.id.title_tv).let { it.typeface = ResourcesCompat.getFont(it.context, com.zalletra.common.R.font.opensansbold) }

        // Views may only be changed on the main thread, so observeOn comes before the UI updates.
        disposables += viewModel.uiState
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { ui ->
                    view.findViewById<TextView>(R.id.title_tv).text = ui.title
                    view.findViewById<TextView>(R.id.subtitle_tv).text = ui.subtitle
                    // A null instruction blanks the field instead of leaving the previous state's
                    // text.
                    view.findViewById<TextView>(R.id.instructions_tv).text = ui.instructions ?: ""

                    when (ui) {
                        is SetupDoorLockFragmentViewModel.SingleButton -> {
                            show(view.findViewById(R.id.left_btn), ui.buttonText, ui.onButton)
                            // Hidden explicitly because an earlier TwoButtons state may have left
                            // it visible.
                            view.findViewById<View>(R.id.right_btn).visibility = View.GONE
                            showCancel(ui.onCancel)
                        }
                        is SetupDoorLockFragmentViewModel.TwoButtons -> {
                            show(view.findViewById(R.id.left_btn), ui.left, ui.onLeft)
                            show(view.findViewById(R.id.right_btn), ui.right, ui.onRight)
                            showCancel(ui.onCancel)
                        }
                    }
                }
                .subscribeLogs(TAG, "uiState")
    }

    /** The view's subscriptions end with it; onViewCreated makes them again for a new view. */
    override fun onDestroyView() {
        // clear is used instead of dispose, which keeps the container usable so the next
        // onViewCreated can add to it.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Re-enables and shows the button each time; a null onClick removes any listener left from an
     * earlier state.
     */
    private fun show(button: Button, title: String?, onClick: ((View) -> Unit)?) {
        button.isEnabled = true
        button.visibility = View.VISIBLE
        button.text = title
        button.setOnClickListener(onClick?.let { click -> View.OnClickListener { click(it) } })
    }

    private fun showCancel(onClick: () -> Unit) {
        // view!! throws if this runs when the fragment has no view.
        view!!.findViewById<Button>(R.id.cancel_btn).apply {
            isEnabled = true
            visibility = View.VISIBLE
            setOnClickListener {
                onClick()
                // The callback runs first, then the hosting activity closes; with no activity
                // attached, only the callback runs.
                activity?.finish()
            }
        }

    }
}
