/*
 * A screen that starts opening the door through OpenDoorFragmentViewModel and renders its uiState
 * stream. Each state sets the message text, shows the room PIN only while scanning with a PIN, and
 * shows retry only on Error. Retry and the first start both call openDoor, and close finishes the
 * activity. The subscription lasts from onViewCreated to onDestroyView.
 */
package com.zalletra.doorlock.integration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.carlosefonseca.common.extensions.subscribeLogs
import com.zalletra.doorlockassaabloy.integration.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Opens the door on start and shows the view model's state: scanning (with the room PIN), success or an error to retry. */
class OpenDoorFragment : Fragment(), CoroutineScope {
    /**
     * Coroutines launched from this fragment run on the main thread.
     */
    override val coroutineContext = Dispatchers.Main

    companion object {
        private val TAG = OpenDoorFragment::class.java.simpleName
    }

    /**
     * Scoped to this fragment, so the same view model and its state outlive a configuration
     * change.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(OpenDoorFragmentViewModel::class.java) }

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.open_door, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val message = view.findViewById<TextView>(R.id.message_tv)
        val pin = view.findViewById<TextView>(R.id.pin_tv)
        val retry = view.findViewById<View>(R.id.retry_btn)
        retry.setOnClickListener { openDoor() }
        view.findViewById<View>(R.id.close_btn).setOnClickListener { activity?.finish() }

        // Observed on the main thread because the handler sets views.
        disposables += viewModel.uiState
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { ui ->
                message.text = when (ui) {
                    is OpenDoorUiState.Scanning -> getString(if (ui.holdToLock) R.string.open_door_hold else R.string.open_door_scanning)
                    is OpenDoorUiState.Success -> getString(R.string.open_door_success)
                    is OpenDoorUiState.Error -> ui.message
                }
                // Only Scanning carries a PIN, so every other state hides the PIN view.
                val roomPin = (ui as? OpenDoorUiState.Scanning)?.roomPin
                pin.text = roomPin?.let { getString(R.string.open_door_pin, it) }
                pin.visibility = if (roomPin == null) View.GONE else View.VISIBLE
                retry.visibility = if (ui is OpenDoorUiState.Error) View.VISIBLE else View.GONE
            }
            .subscribeLogs(TAG, "uiState")
        // Runs only on first creation, so after a rotation the screen subscribes again without
        // opening the door again.
        if (savedInstanceState == null) openDoor()
    }

    /**
     * Runs the view model's suspend openDoor in a new main-thread coroutine.
     */
    private fun openDoor() {
        launch { viewModel.openDoor() }
    }

    override fun onDestroyView() {
        // Cleared together with the view so no update reaches views that are gone. clear, not
        // dispose, lets the set be used again when the view is recreated.
        disposables.clear()
        super.onDestroyView()
    }
}
