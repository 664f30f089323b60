/*
 * Keeps the open-door screen state in a BehaviorSubject and moves it through one open attempt.
 * openDoor resets the state to Scanning if needed and awaits DoorLockManager.openDoor. It then
 * emits Success or Error. fakeSuccess and fakeFailure push those end states directly.
 */
package com.zalletra.doorlock.integration

import androidx.lifecycle.ViewModel

import com.carlosefonseca.common.utils.Log

import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.CancellationException

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class OpenDoorFragmentViewModel : ViewModel(), KoinComponent {

    companion object {
        private val TAG = OpenDoorFragmentViewModel::class.java.simpleName
    }

    private val doorLockManager: DoorLockManager by inject()

    /**
     * Created lazily, so the provider and room pin are read on first access; the Scanning flag is
     * true only for ASSA_ABLOY.
     */
    val uiState: BehaviorSubject<OpenDoorUiState> by lazy {
        BehaviorSubject.createDefault<OpenDoorUiState>(OpenDoorUiState.Scanning(doorLockManager.getDoorLockProvider() == DoorLockProviders.ASSA_ABLOY, doorLockManager.getRoomPin()))
    }

    suspend fun openDoor() {
        try {
            if (uiState.value !is OpenDoorUiState.Scanning) {
                uiState.onNext(OpenDoorUiState.Scanning(doorLockManager.getDoorLockProvider() == DoorLockProviders.ASSA_ABLOY, doorLockManager.getRoomPin()))
            }

            val result = doorLockManager.openDoor()
            if (result) {
                uiState.onNext(OpenDoorUiState.Success)
            } else {
                uiState.onNext(OpenDoorUiState.Error("failed to open door"))
            }
        } catch (e: CancellationException) {
            Log.d(TAG, "openDoor canceled. Ignoring!")
        } catch (e: Exception) {
            // Uses toString when the exception has no message, so the Error text is never null.
            uiState.onNext(OpenDoorUiState.Error(e.message ?: e.toString()))
        }
    }

    fun fakeSuccess() {
        uiState.onNext(OpenDoorUiState.Success)
    }

    fun fakeFailure() {
        uiState.onNext(OpenDoorUiState.Error("Fake"))
    }

}
