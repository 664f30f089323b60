/*
 * Shows the door-opening screen as a non-cancelable activity built on the JWM SDK activity. On
 * creation it registers itself as the current JWMOpenDoorCallbackInterface and starts the SDK only
 * when the manager's provider is JWM. It then adds an OpenDoorFragment as its content, and on
 * destroy it clears that registration. A subscription to the manager's state closes the activity
 * whenever the state is anything other than Ready. openDoor turns the SDK's callback-based QR key
 * open into a Single.
 */
package com.zalletra.doorlock.integration

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.Window

import com.carlosefonseca.common.utils.Log
import com.fennoto.sdk.JwmSdkActivity
import com.fennoto.sdk.OpenDoorResultCallBack
import com.zalletra.doorlock.integration.jwm.JWMOpenDoorCallbackInterface

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class OpenDoorDialogActivity : JwmSdkActivity(), KoinComponent, JWMOpenDoorCallbackInterface {
    companion object {
        private val TAG = OpenDoorDialogActivity::class.java.simpleName
    }


    /**
     * Subscribed when the instance is constructed, so DoorLockManager must already be resolvable
     * then. It finishes the activity on any distinct status that is not Ready, including the first
     * one emitted, and is disposed in onDestroy.
     */
    val checkStateSubscription: Disposable = get<DoorLockManager>().stateObs.distinctUntilChanged()
            .subscribe { status -> if (status !is DoorLockStatus.Ready) finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Lock the activity to portrait mode below Android 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The window feature is requested before super.onCreate and before the fragment adds
        // content, since Android rejects feature requests after content exists.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        //Make the activity non cancelable
        setFinishOnTouchOutside(false)
        super.onCreate(savedInstanceState)
        JWMOpenDoorCallbackInterface.current = this
        if (get<DoorLockManager>().getDoorLockProvider() == DoorLockProviders.JWM) initSdk(this)

        val openDoorFragment = OpenDoorFragment()
        supportFragmentManager.beginTransaction()
                .add(android.R.id.content, openDoorFragment, null)
                .commit()
    }

    override fun onResume() {
        super.onResume()
        OpenDoorAnalytics.analytics.screen(this, "OPEN_DOOR_DIALOG")
    }

    override fun onDestroy() {
        // Cleared only if it still points here, so a newer instance that has already registered
        // itself stays current.
        if (JWMOpenDoorCallbackInterface.current == this) JWMOpenDoorCallbackInterface.current = null
        checkStateSubscription.dispose()
        super.onDestroy()
    }

    /**
     * Opens the JWM door over Bluetooth; emits whether the lock reported it open.
     */
    override fun openDoor(keyData: String, shortKeyData: String, bluetoothName: String, checkinDate: String, checkoutDate: String): Single<Boolean> =
            Single.create { emitter ->
                openDoorWithQrKeyData(1, keyData, shortKeyData, bluetoothName, checkinDate, checkoutDate, 10000, OpenDoorResultCallBack { result, message, _ ->
                    Log.d(TAG, "openDoor: $result $message")
                    // A result code of 0 emits true; any other code emits false rather than an
                    // error.
                    emitter.onSuccess(result == 0)
                }, null)
            }
}
