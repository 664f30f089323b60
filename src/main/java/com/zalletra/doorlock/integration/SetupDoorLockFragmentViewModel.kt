/*
 * Runs a door-lock setup screen by combining a UI state stream with the lock manager's state
 * stream. setup records whether to skip the intro and touches doorLockState, which builds uiState
 * on first use. uiState starts as CheckedInIntro or SettingUp. While it is SettingUp, a NotSetup
 * lock starts setupLock and a Ready lock moves the UI to Done, and a failed setup is pushed as
 * Error. onCleared disposes the subscription and cancels the job.
 */
package com.zalletra.doorlock.integration

import android.view.View
import androidx.lifecycle.ViewModel
import com.carlosefonseca.common.extensions.debugLog
import com.carlosefonseca.common.extensions.doOnNextUI
import com.carlosefonseca.common.extensions.subscribeLogs
import com.carlosefonseca.common.utils.Log
import com.zalletra.app.AppObservables
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.common.toSimpleAlertStr
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SetupDoorLockFragmentViewModel : ViewModel(), KoinComponent {
    private var skipIntro = false

    /**
     * skipIntro must be set before uiState is first read, because the lazy initializer reads it
     * only once; a later call cannot change the starting state.
     */
    fun setup(skipIntro: Boolean = false) {
        this.skipIntro = skipIntro
        doorLockState.isDisposed // Init doorLockState
    }

    /** The running setup, cancelled when the view model is cleared. */
    private var setupJob: Job? = null

    fun setupLock() {
        setupJob = GlobalScope.launch {
            try {
                doorLockManager.setup()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to Setup DoorLock", e)

                // Debug and demo builds add the raw exception text below the simple alert message.
                var alertText = if (AppObservables.build.isDebug() || AppObservables.isDemo()) {
                    "${e.toSimpleAlertStr()}\n\n[${e}]"
                } else {
                    e.toSimpleAlertStr()
                }
                uiState.onNext(SetupUiState.Error(alertText))
            }
        }
    }

    fun setup() = uiState.onNext(SetupUiState.SettingUp)

    /**
     * Waits for the checkin repository's first state before the subject is created, so first
     * access blocks the calling thread.
     */
    val uiState: BehaviorSubject<SetupUiState> by lazy {
        checkinManager.state.firstOrError().blockingGet()
            .let { if (it is CheckinNoniusState.CheckedIn) it else TODO("This should not happen, but if it does, maybe open Checkin Screen") }

        BehaviorSubject.createDefault<SetupUiState>(if (skipIntro) SetupUiState.SettingUp else SetupUiState.CheckedInIntro)
    }

    /**
     * Reading this lazy value starts the subscription, and uiState is created with it.
     */
    val doorLockState: Disposable by lazy {
        Observables
            .combineLatest(uiState, doorLockManager.getStateObs())
            .debugLog(TAG, "doorLockState")
            .doOnNextUI { (ui, lock) ->
                // While setting up: a lock not set up starts its setup, a Ready one ends in Done.
                if (ui is SetupUiState.SettingUp && lock is DoorLockStatus.NotSetup) setupLock()
                if (ui is SetupUiState.SettingUp && lock is DoorLockStatus.Ready) uiState.onNext(SetupUiState.Done)
            }
            .subscribeLogs(TAG, "doorLockStateS")
    }

    internal val doorLockManager: DoorLockManager by inject()

    private val checkinManager: CheckinNoniusRepositoryInterface by inject()

    override fun onCleared() {
        doorLockState.dispose()
        setupJob?.cancel()
    }

    /** A state with one button. */
    interface SingleButton {
        val buttonText: String?
        val onButton: ((View) -> Unit)?
        val onCancel: () -> Unit
    }

    /** A state with two buttons. */
    interface TwoButtons {
        val left: String?
        val onLeft: ((View) -> Unit)?
        val right: String?
        val onRight: ((View) -> Unit)?
        val onCancel: () -> Unit
    }

    companion object {

        /**
         * Tag used for the warning log and the stream debug logs.
         */
        private val TAG = SetupDoorLockFragmentViewModel::class.java.simpleName

    }

}
