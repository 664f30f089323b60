/*
 * Shows a membership login popup whose views are redrawn from a stream of view states held by the
 * view model. onViewCreated subscribes to viewModel.uiState on the main thread and resets the
 * title, status and content area for each state. It then sets the buttons for that state: Input
 * builds a login form, Authenticating hides the keyboard and actions, Completed offers an OK that
 * finishes the activity, and Error offers a retry. Retry pushes a new Input state back into the
 * same stream, which closes the loop. The subscription lives in disposables, and onDestroyView
 * clears it.
 */
package com.zalletra.membership

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.carlosefonseca.common.extensions.ViewExtensions
import com.carlosefonseca.common.extensions.subscribeErrors
import com.carlosefonseca.common.utils.Log
import com.carlosefonseca.common.utils.ViewUtils
import com.zalletra.R
import com.zalletra.app.AppObservables
import com.zalletra.app.t
import com.zalletra.flutterModule.FlutterIntegrationInterface
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import kotlinx.android.synthetic.main.membership_popup.view.*
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.koin.android.ext.android.inject
import org.koin.standalone.StandAloneContext

class AuthenticationDialogFragment : Fragment(), CoroutineScope {
    companion object {
        private val TAG = AuthenticationDialogFragment::class.java.simpleName
    }

    /**
     * Coroutines started through this scope run on the main thread.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main
    /**
     * Holds the ui-state subscription, so clearing it (from the cancel handlers or onDestroyView)
     * stops all state rendering.
     */
    internal val disposables = CompositeDisposable()
    internal val viewModel: AuthenticationFragmentViewModel by lazy { AuthenticationFragmentViewModel() }
    /**
     * Null when there are no arguments or no "config" entry; the header then keeps the layout's
     * default icon.
     */
    private val configs: AuthenticationDialogConfig? by lazy { arguments?.getParcelable("config") as AuthenticationDialogConfig? }
    internal val membershipRepo: MembershipRepositoryInterface by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.membership_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = with(view) {

        val headerIcon = findViewById<ImageView>(R.id.header_icon)
        // SRC_ATOP recolours the background with the theme colour while keeping the drawable's own
        // shape and transparency.
        headerIcon.background.setColorFilter(AppObservables.currentTheme.getColorOverWhite(), PorterDuff.Mode.SRC_ATOP)

        configs?.icon?.let {
            view.header_icon.setImageResource(it)
        }

        title.typeface = ResourcesCompat.getFont(title.context, R.font.opensansbold)
        cancel_btn.text = t("Label_wdaa_cancel")
        title.isVisible = true

        // With switchMapCompletable, each new state disposes the completable returned for the
        // previous one. Only the current Input form's completable stays subscribed.
        disposables += viewModel.uiState
                .observeOn(AndroidSchedulers.mainThread())
                .switchMapCompletable { state ->
                    Log.d("membershipdebugtag", "MemberShipCard state Changed to => $state")
                    ViewUtils.setVisibleText(title, t("label_title_membership"))
                    ViewUtils.setVisibleText(status, state.getStatus())
                    status.isVisible = true
                    // Removes the previous state's form so forms do not stack when Input is shown
                    // again.
                    custom_content.removeAllViews()
                    textView2.text = t("label_wdaa_no_membership")
                    when (state) {
                        is MembershipFragmentViewState.Input -> {
                            // Throws if the fragment is no longer attached to an activity.
                            val form = MembershipPopupForm(activity!!, state.existingData)
                            // The layout goes into the content area, and the completable is
                            // returned below so it lives only while this Input state is current.
                            val (layout, completable) = form.ui
                            custom_content.addView(layout)
                            // Shown again after a failed login hid it.
                            textView2.isVisible = true
                            show(positive_btn, t("label_login")) {
                                // Login runs only for a valid form; with an invalid form the click
                                // leaves the dialog as it is.
                                when {
                                    form.isValid -> {
                                        log { "Will run auth" }
                                        performTask(
                                                runTask = { membershipRepo.login(form.email, form.password) },
                                                onSuccess = { debug { "Auth success: $it" } },
                                                onFailure = { showCancel { disposables.clear() } }
                                        )
                                        true
                                    }
                                    else -> {
                                        false
                                    }
                                }
                            }
                            // Leaves this screen for registration: it finishes the activity and
                            // starts the Flutter registration route resolved through Koin.
                            textView2.setOnClickListener {
                                activity?.finish()
                                this@AuthenticationDialogFragment.context!!.startActivity(
                                        StandAloneContext.getKoin().koinContext.get<FlutterIntegrationInterface>()
                                                .flutterRouteIntent("/shipmates/registration")
                                )
                            }
                            showCancel { disposables.clear() }
                            return@switchMapCompletable completable
                        }
                        is MembershipFragmentViewState.Authenticating -> {
                            // Hide the keyboard before authenticating
                            run f@{
                                // The labelled run lets the block return early when no view has
                                // focus.
                                val focusedView = activity?.currentFocus ?: return@f
                                if (focusedView is EditText) {
                                    (focusedView.parent as? ViewGroup)?.isFocusableInTouchMode = true
                                    focusedView.clearFocus()
                                    (focusedView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focusedView.windowToken, 0)
                                } else {
                                    (focusedView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focusedView.windowToken, 0)
                                }
                            }

                            // Hides the login button and registration link while the request is in
                            // flight, so a second login cannot be started.
                            ViewExtensions.setGone(positive_btn, true)
                            ViewExtensions.setGone(textView2, true)
                        }
                        is MembershipFragmentViewState.Completed -> {
                            ViewExtensions.setGone(cancel_btn, true)
                            ViewExtensions.setGone(textView2, true)
                            show(positive_btn, t("ok")) {
                                (activity)?.finish()
                            }
                            // Completed needs no form work, so it returns an already finished
                            // completable.
                            return@switchMapCompletable Completable.complete()
                        }
                        is MembershipFragmentViewState.Error -> {
                            ViewUtils.setVisibleText(title, t("Error"))
                            show(positive_btn, t("retry")) {
                                // Rebuilds the form from the data carried by the error state, so
                                // the user can retry without retyping.
                                pushState(MembershipFragmentViewState.Input(state.existingData))
                            }
                        }
                    }
                    // Authenticating and Error reach here and keep the stream alive with an empty
                    // completable.
                    return@switchMapCompletable Completable.complete()
                }
                .subscribeErrors("membershipdebugtag", "UiState changes")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the ui-state subscription before the views it writes to are gone.
        disposables.clear()
        coroutineContext.cancel()
    }

    /**
     * Shows and re-enables the button, replacing any earlier click listener; a null onClick
     * removes it.
     */
    private fun show(button: Button, title: String?, onClick: ((View) -> Unit)?) = with(button) {
        isEnabled = true
        isVisible = true
        text = title
        setOnClickListener(onClick)
    }

    /**
     * Throws if called after the view has been destroyed.
     */
    private fun showCancel(onClick: () -> Unit) = with(view!!.findViewById<Button>(R.id.cancel_btn)) {
        isEnabled = true
        isVisible = true
        setOnClickListener {
            onClick()
            (activity)?.finish()
        }
    }

    /**
     * Feeds the new state back into the stream that onViewCreated renders.
     */
    private fun pushState(newState: MembershipFragmentViewState) = viewModel.uiState.onNext(newState)
}
