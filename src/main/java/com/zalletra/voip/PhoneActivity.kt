/*
 * Connects an SIP phone SDK (AbtoPhone) to a Flutter UI through the "VoipChannel/voip" method
 * channel and the cached Flutter engine's navigation channel. On creation it takes the phone from
 * VoipManager, asks for runtime permissions, then registers the account or, if it is already
 * registered, opens the Flutter page chosen by the intent's "PhoneType" extra. SDK callbacks and
 * Flutter method calls share activeCallId and callAction, so a pickup or reject chosen before the
 * incoming call's id is known can be applied later in OnIncomingCall. forceOnScreen and the
 * proximity wake lock switch the screen between ringing or idle mode and in-call mode. A
 * disconnect closes the call log and restarts SplashScreen.
 */
package com.zalletra.voip

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.RemoteException
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.utils.CodeUtils
import com.carlosefonseca.common.utils.Log
import com.google.gson.Gson
import com.zalletra.app.SplashScreen
import com.zalletra.app.VoipCacheHelper
import com.zalletra.common.objects.AppStorage
import com.zalletra.flutterModule.FlutterIntegrationInterface
import com.zalletra.voip.VoipHelper.addCallLog
import com.zalletra.voip.VoipHelper.endCurrentCallToLog
import com.zalletra.voip.VoipHelper.pickUpCallToLog
import com.zalletra.voip.VoipHelper.starRignTone
import com.zalletra.voip.VoipHelper.stopRingTone

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

import org.abtollc.sdk.AbtoPhone
import org.abtollc.sdk.OnCallConnectedListener2
import org.abtollc.sdk.OnCallDisconnectedListener2
import org.abtollc.sdk.OnCallConnectedListener
import org.abtollc.sdk.OnCallErrorListener
import org.abtollc.sdk.OnIncomingCallListener2
import org.abtollc.sdk.OnRegistrationListener
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.koin.standalone.inject

/**
 * onCreate sets the connected, disconnected and incoming listeners on the phone. The registration
 * listener is set only while a registration is pending, and it is cleared once a result arrives.
 */
class PhoneActivity : AppCompatActivity(), KoinComponent, OnCallConnectedListener, OnCallErrorListener,
        OnCallConnectedListener2, OnCallDisconnectedListener2, OnRegistrationListener, OnIncomingCallListener2 {
    val TAG = PhoneActivity::class.java.simpleName
    /**
     * Set to true only by the CallReception and KeyPad branches of initPhone. While it is false,
     * navigateToFlutterRoute starts a new activity instead of pushing a route, and
     * openFlutterPage, initPhone and onRegistrationFailed finish this activity.
     */
    var hasFlutterScreenOpen = false
    /**
     * -1 means no call id is known yet. The id comes from the phone's active calls, from
     * OnIncomingCall or from a startCall result, and onCallDisconnected resets it to -1.
     */
    private var activeCallId = -1
    val gson = Gson()
    /**
     * The engine is looked up once, at construction. If it is null, every navigationChannel call
     * in this class is skipped through the safe calls, and the channel below gets a null
     * messenger.
     */
    private val flutterEngine: FlutterEngine? = FlutterEngineCache.getInstance().get("flutter_engine")
    private val VoipCHANNELName = "VoipChannel/voip"
    private val voipCHANNEL: MethodChannel = MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, VoipCHANNELName)
    private val voipManager: VoipManager by inject()
    private var phone: AbtoPhone? = null
    var caller = ""
    /**
     * Records what the user chose while activeCallId was still -1: PickUp from openCallAccepted or
     * pickupCall, and Reject from the decline and hang-up paths. OnIncomingCall reads it to decide
     * how to treat the arriving call.
     */
    private var callAction: CallActionIntention = CallActionIntention.Unknown
    private var forceOnScreen = false
        set(value) {
            // All four flags are added or cleared together. The value is true on the ringing and
            // ended paths. It is false on the in-call paths, which also acquire the proximity wake
            // lock.
            field = value
            if (value)
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
    /**
     * The lock is created on first access and stays null where the device lacks the proximity
     * level, so every use goes through a safe call.
     */
    private val proximityWakeLock by lazy {
        if ((getSystemService(Context.POWER_SERVICE) as PowerManager)
                        .isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
            (getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG).apply {
                        // Without reference counting, a single release() undoes any number of
                        // acquire() calls. pickupCall, onCallConnected and openCallConnected can
                        // each acquire it without needing matching releases.
                        setReferenceCounted(false)
                    }
        else
            null
    }
    var userPickupCall = false
    /**
     * The request code is matched in onRequestPermissionsResult to tell this permission request
     * apart from others.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From O_MR1 on, the activity methods let it show over the lock screen and turn the screen
        // on. Older versions only add the keep-screen-on and allow-lock window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            )
        }
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing a null callback means this activity is not told whether the keyguard was
            // actually dismissed.
            keyguardManager.requestDismissKeyguard(this, null)
        }
        // The phone must be non-null from here on, because the lines below and most methods use
        // phone!!.
        phone = voipManager.getAbtoPhone()
        callAction = CallActionIntention.Unknown
        closeHeadsUpNotification()
        // Below M, permissions are granted at install, so the phone starts at once. Otherwise
        // askPermissions returns true only when nothing is missing, and in the other case
        // initPhone waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || askPermissions())
            initPhone()
        // These listeners are set even when initPhone has already called finish(), so SDK
        // callbacks can still reach this instance.
        phone!!.setCallConnectedListener(this)
        phone!!.setCallDisconnectedListener(this)
        phone!!.setIncomingCallListener(this)
        flutterHandler()
    }

    private fun closeHeadsUpNotification() {
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses open system dialogs and the notification shade
        // before the heads-up service is stopped.
        applicationContext.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        applicationContext.stopService(Intent(applicationContext, HeadsUpNotificationService::class.java))
    }

    /**
     * Takes the first active call's id. For example, with active calls 3 and 7 the id is 3. With
     * no active calls, activeCallId keeps its current value rather than being reset.
     */
    private fun setActiveCallId() {
        if ((phone?.activeCalls?.size ?: 0) > 0) {
            activeCallId = phone?.activeCalls?.first()?.callId ?: -1
        }
    }

    /**
     * If the account is already registered, this goes straight to openFlutterPage. Otherwise it
     * loads the cached PBX data into VoipManager, checks the extension and the network, and starts
     * registration. The result arrives in onRegistered or onRegistrationFailed through the
     * listener set below.
     */
    private fun initPhone() {
        if (voipManager.isAccountRegistered) {
            openFlutterPage()
            return
        }
        phone!!.setRegistrationStateListener(this)
        val voip = VoipCacheHelper.retrieveFromCache()
        Log.d("VoipTrack", "$TAG - loadVoipInterface ........... ${voip.extension} -> ${voip.ipPBX}")
        voipManager.setVoipData(voip.ipPBX, voip.password, voip.extension)
        // For launches that are not from a push, CallReception and KeyPad show the registering
        // page and call finish(). Execution still goes on to the checks and
        // voipManager.initPhone(), and hasFlutterScreenOpen stops those checks from calling
        // finish() again. The boolean sent to Flutter tells CallReception apart from KeyPad.
        if (!intent.getBooleanExtra("PhoneFromPush", false)) {
            when (intent.getStringExtra("PhoneType")) {
                "CallReception" -> {
                    stopRingTone()
                    voipCHANNEL.invokeMethod("setRegistrationisReceptionPage", true)
                    CFApp.storedContext.startActivity(
                            get<FlutterIntegrationInterface>().flutterRouteIntent("/voip/registering").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    hasFlutterScreenOpen = true
                    finish()
                }
                "KeyPad" -> {
                    stopRingTone()
                    voipCHANNEL.invokeMethod("setRegistrationisReceptionPage", false)
                    CFApp.storedContext.startActivity(
                            get<FlutterIntegrationInterface>().flutterRouteIntent("/voip/registering").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    hasFlutterScreenOpen = true
                    finish()
                }
            }
        }
        // Each failed check reports a registrationState JSON with its reason and returns before
        // registration starts. NoNetwork also carries requiredWiFiString.
        if (!voipManager.hasExtension()) {
            voipCHANNEL.invokeMethod("registrationState", gson.toJson(VoipRegistrationStatus("NoExtension", null)))
            if (!hasFlutterScreenOpen)
                finish()
            return
        }
        if (!voipManager.isConnectedToRequiredNetwork) {
            voipCHANNEL.invokeMethod("registrationState", gson.toJson(VoipRegistrationStatus("NoNetwork", voipManager.requiredWiFiString)))
            if (!hasFlutterScreenOpen)
                finish()
            return
        }
        voipManager.initPhone()
    }

    /**
     * Runs once registration is known, either directly from initPhone or from onRegistered. A
     * missing or unlisted PhoneType navigates nowhere. The open methods do not set
     * hasFlutterScreenOpen, so this activity finishes after the dispatch unless an earlier
     * initPhone branch set it.
     */
    private fun openFlutterPage() {
        setActiveCallId()
        phone!!.setRegistrationStateListener(null)
        callAction = CallActionIntention.Unknown
        voipCHANNEL.invokeMethod("voipStatus", getVoipStatus())
        when (intent.getStringExtra("PhoneType")) {
            "Ringing" -> openRinging()
            "CallAccepted" -> openCallAccepted()
            "CallConnected" -> openCallConnected()
            "CallDeclined" -> callDeclined()
            "KeyPad" -> openKeyPad()
            "CallReception" -> openCallReception()
        }
        if (!hasFlutterScreenOpen)
            finish()
    }

    private fun openKeyPad() {
        callAction = CallActionIntention.Unknown
        stopRingTone()
        navigateToFlutterRoute("/voip")
    }

    private fun openCallReception() {
        callAction = CallActionIntention.Unknown
        stopRingTone()
        navigateToFlutterRoute("/voip/callreception")
    }

    /**
     * The caller is taken from the RemoteContact extra, then from the first active call's contact,
     * then "" as a last resort. Ringing turns the screen on, starts the ringtone and releases the
     * proximity lock.
     */
    private fun openRinging() {
        caller = intent.getStringExtra("RemoteContact") ?: phone!!.activeCalls.firstOrNull()?.remoteContact ?: ""
        voipCHANNEL.invokeMethod("newCall", gson.toJson(VoipCallFlutter(caller, true, "", false, activeCallId)))
        callAction = CallActionIntention.Unknown
        forceOnScreen = true
        starRignTone()
        proximityWakeLock?.release()
        navigateToFlutterRoute("/voip/incoming")
    }

    private fun openCallConnected() {
        callAction = CallActionIntention.Unknown
        stopRingTone()
        forceOnScreen = false
        proximityWakeLock?.acquire()
        navigateToFlutterRoute("/voip/call")
    }

    /**
     * If the call id is already known, the call is answered at once. Otherwise the PickUp
     * intention waits for OnIncomingCall to answer it, and startTimeoutForCallEnd stops waiting
     * after 30 s.
     */
    private fun openCallAccepted() {
        callAction = CallActionIntention.PickUp
        stopRingTone()
        caller = intent.getStringExtra("RemoteContact") ?: phone!!.activeCalls.firstOrNull()?.remoteContact ?: ""
        voipCHANNEL.invokeMethod("newCall", gson.toJson(VoipCallFlutter(caller, true, "", false, activeCallId)))
        navigateToFlutterRoute("/voip/call")
        if (activeCallId != -1)
            pickupCall()
        else
            startTimeoutForCallEnd()
    }

    private fun callDeclined() {
        stopRingTone()
        // With no call id, the call UI is torn down at once and the rejection is applied later by
        // OnIncomingCall. Reject is set after onCallDisconnected, which resets callAction to Unknown.
        if (activeCallId != -1)
            rejectCall()
        else {
            onCallDisconnected(activeCallId, intent.getStringExtra("RemoteContact") ?: "", 0, null, null)
            callAction = CallActionIntention.Reject
        }
    }

    /**
     * With a Flutter screen open, the route is pushed on the cached engine. Otherwise a Flutter
     * activity is started for the route from the stored application context, with SINGLE_TOP set.
     */
    private fun navigateToFlutterRoute(route: String) {
        if (hasFlutterScreenOpen)
            flutterEngine?.navigationChannel?.pushRoute(route)
        else
            CFApp.storedContext.startActivity(get<FlutterIntegrationInterface>()
                    .flutterRouteIntent(route).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),)
    }

    /**
     * Adds the permission to the list only when it is not granted. It returns false only in that
     * case and when no rationale should be shown, which is the case before the first request and
     * after a permanent denial.
     */
    private fun addPermission(permissionsList: MutableList<String>, permission: String): Boolean {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false
        }
        return true
    }

    /**
     * All missing permissions go out in one request dialog. Returning false tells onCreate not to
     * start the phone yet.
     */
    private fun askPermissions(): Boolean {
        val permissionsNeeded = ArrayList<String>()
        val permissionsList = ArrayList<String>()
        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("Record audio")
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write logs to sd card")
        if (!addPermission(permissionsList, Manifest.permission.USE_SIP))
            permissionsNeeded.add("Use SIP protocol")
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("Use fine location")
        if (permissionsList.isEmpty())
            return true
        ActivityCompat.requestPermissions(this, permissionsList.toTypedArray(), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS)
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> {
                // Every checked key starts as granted, so a permission that was left out of the
                // request because it was already granted still passes. Only the results actually
                // returned overwrite it. For example, a request for RECORD_AUDIO alone that comes
                // back denied leads to finish(). An interrupted request returns empty arrays, so
                // nothing is overwritten and initPhone runs.
                val perms = HashMap<String?, Int>()
                perms[Manifest.permission.RECORD_AUDIO] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.USE_SIP] = PackageManager.PERMISSION_GRANTED
                for (i in permissions.indices)
                    perms[permissions[i]] = grantResults[i]
                if (perms[Manifest.permission.RECORD_AUDIO] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.USE_SIP] == PackageManager.PERMISSION_GRANTED)
                    initPhone()
                else
                    finish()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * After 30000 ms (30 s) the call ends locally, but only if the pickup still waits for its call
     * (OnIncomingCall has set no id by then). An arrived, answered call is left alone. With a null
     * contact this takes effect only when PhoneFromPush is true.
     */
    private fun startTimeoutForCallEnd() {
        Handler(Looper.getMainLooper()).postDelayed({
            if (activeCallId == -1 && callAction == CallActionIntention.PickUp) {
                phone!!.setCallConnectedListener(null)
                onCallDisconnected(activeCallId, null, 0, null, null)
            }
        }, 30000)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Reading the lazy property here creates the wake lock if it was never used. Since it is
        // not reference counted, one release frees it.
        proximityWakeLock?.release()
        super.onDestroy()
    }

    /**
     * The result is sent to Flutter as "voipStatus" from openFlutterPage and onUnRegistered.
     */
    private fun getVoipStatus(): String = if (voipManager.isAccountRegistered) "Idle" else "Disconnected"


    /**
     * Flutter
     */

    fun flutterHandler() {
        // One handler serves every call on the channel. Only getDoNotDisturbOption answers through
        // result. "mute" expects a map with a Boolean "isMuted" entry, while "speakers" and
        // "setDoNotDisturbOption" expect a bare Boolean, and a different argument type makes the
        // cast throw.
        voipCHANNEL.setMethodCallHandler { methodCall, result ->
            when (methodCall.method) {
                "call" -> {
                    makeCall(methodCall.arguments.toString())
                    Log.i("VoipTrack", "$TAG - Pressed make a call")
                }
                "callReception" -> {
                    makeCall(voipManager.getReceptionExtension())
                    Log.i("VoipTrack", "$TAG - Pressed call reception")
                }
                "hangUp" -> {
                    hangUp()
                    Log.i("VoipTrack", "$TAG - Pressed hangup")
                }
                "pickUpCall" -> {
                    pickupCall()
                    Log.i("VoipTrack", "$TAG - Pressed pickup call: $activeCallId")
                }
                "rejectCall" -> {
                    rejectCall()
                    Log.i("VoipTrack", "$TAG - Pressed reject call: $activeCallId")
                }
                "mute" -> {
                    val data = methodCall.arguments as Map<*, *>
                    phone!!.setMicrophoneMute(data["isMuted"] as Boolean)
                    Log.i("VoipTrack", "$TAG - Pressed mute: ${data["isMuted"]}")
                }
                "speakers" -> {
                    phone!!.setSpeakerphoneOn(methodCall.arguments as Boolean)
                    Log.i("VoipTrack", "$TAG - Pressed speakers: ${methodCall.arguments}")
                }
                "retyRegist" -> {
                    // initPhone may already have set the listener or gone straight to
                    // openFlutterPage. This line sets it again in either case.
                    initPhone()
                    phone!!.setRegistrationStateListener(this)
                    Log.i("VoipTrack", "$TAG - retyRegist pressed")
                }
                "cancelRegist" -> {
                    phone!!.setRegistrationStateListener(null)
                }
                "setDoNotDisturbOption" -> {
                    setDoNotDisturbOption(methodCall.arguments as Boolean)
                    Log.i("VoipTrack", "$TAG - setDoNotDisturbOption: ${methodCall.arguments}")
                }
                "getDoNotDisturbOption" -> {
                    result.success(AppStorage.getInstance(CFApp.storedContext).get("do_not_disturb_option"))
                    Log.i("VoipTrack", "$TAG - getDoNotDisturbOption")
                }
                else -> Log.i("VoipTrack", "$TAG - new method came", methodCall.method)
            }
        }
    }

    /**
     * Calls
     */

    private fun setDoNotDisturbOption(doNotDisturbOption: Boolean) {
        // The flag is stored first, then the code for the chosen state (doNotDisturbEnable or
        // doNotDisturbDisable) is dialed on the current account, or account 0 if there is none.
        // The speaker level is set to 0 for that call. onCallConnected and onCallDisconnected
        // ignore such contacts on launches that are not from a push.
        AppStorage.getInstance(CFApp.storedContext).set("do_not_disturb_option", doNotDisturbOption)
        if (doNotDisturbOption) {
            try {
                activeCallId = phone?.startCall(voipManager.doNotDisturbEnable, phone?.currentAccountId ?: 0L)!!
                phone!!.setSpeakerLevel(0.0f)
            } catch (e: RemoteException) {
                // If the SDK throws RemoteException, no call id is kept, so later actions take the
                // id -1 paths.
                activeCallId = -1
                e.printStackTrace()
            }
        } else {
            try {
                activeCallId = phone?.startCall(voipManager.doNotDisturbDisable, phone?.currentAccountId ?: 0L)!!
                phone!!.setSpeakerLevel(0.0f)
            } catch (e: RemoteException) {
                activeCallId = -1
                e.printStackTrace()
            }
        }
    }
    private fun hangUp() {
        // With a known id, the SDK hangs up and the disconnected callback does the teardown.
        // Without one, the teardown runs here directly.
        proximityWakeLock?.release()
        forceOnScreen = true
        if (activeCallId != -1) {
            phone!!.hangUp(activeCallId)
            Log.i("VoipTrack", "$TAG - Call hangup: $activeCallId")
        } else {
            // Reject is set after onCallDisconnected, which resets callAction to Unknown.
            onCallDisconnected(activeCallId, "", 0, null, null)
            callAction = CallActionIntention.Reject
            Log.i("VoipTrack", "$TAG - Set call hangup")
        }
    }

    /**
     * Switches to in-call mode and tells Flutter the call is Connecting before the answer is sent.
     * With id -1 it only records PickUp, and OnIncomingCall calls this method again once the id is
     * known.
     */
    private fun pickupCall() {
        stopRingTone()
        userPickupCall = true
        proximityWakeLock?.acquire()
        forceOnScreen = false
        voipCHANNEL.invokeMethod("callState", VoipCallState.Connecting.toString())
        flutterEngine?.navigationChannel?.pushRoute("/voip/call")
        callAction = CallActionIntention.PickUp
        if (activeCallId != -1) {
            // 200 is the SIP OK status used to accept the call.
            phone!!.answerCall(activeCallId, 200, false)
            Log.i("VoipTrack", "$TAG - Picked up call: $activeCallId")
        } else
            Log.i("VoipTrack", "$TAG - Set to pickup call")
    }

    /**
     * Mirrors pickupCall. With id -1 it tears down the UI now, and OnIncomingCall later sees
     * Reject and calls this again with the real id.
     */
    private fun rejectCall() {
        Log.i("Rejected call -> $activeCallId")
        stopRingTone()
        userPickupCall = false
        proximityWakeLock?.release()
        forceOnScreen = true
        if (activeCallId != -1) {
            phone!!.rejectCall(activeCallId)
            Log.i("VoipTrack", "$TAG - Rejected call: $activeCallId")
        } else {
            onCallDisconnected(activeCallId, "", 0, null, null)
            callAction = CallActionIntention.Reject
            Log.i("VoipTrack", "$TAG - Set to reject call")
        }
    }



    private fun makeCall(contact: String?) {
        try {
            // The speaker level is restored to 1.0 before dialing, because setDoNotDisturbOption
            // leaves it at 0.
            phone!!.setSpeakerLevel(1.0f)
            activeCallId = phone?.startCall(contact, phone?.currentAccountId ?: 0L)!!
            // Only calls to real contacts get a call log entry, a newCall message, the Dialing
            // state and the in-call screen. Calls to the do-not-disturb codes get none of these.
            if (contact != null && !contact.contains(voipManager.doNotDisturbEnable) && !contact.contains(voipManager.doNotDisturbDisable)) {
                // This local value shadows the caller property, which stays unchanged. When the
                // reception extension is dialed, a fixed label is shown instead of the number.
                val caller = if (contact == voipManager.getReceptionExtension()) "Label_wdaa_reception" else contact
                val voipCallLog = VoipCallLog(caller, contact, activeCallId, true, false)
                addCallLog(voipCallLog, voipCHANNEL)
                voipCHANNEL.invokeMethod("newCall", gson.toJson(VoipCallFlutter(caller, false, "", false, activeCallId)))
                voipCHANNEL.invokeMethod("callState", VoipCallState.Dialing.toString())

                forceOnScreen = false
                proximityWakeLock?.acquire()
                flutterEngine?.navigationChannel?.pushRoute("/voip/call")
            }
        } catch (e: RemoteException) {
            activeCallId = -1
            e.printStackTrace()
        }
    }

    override fun onCallConnected(callId: Int, remoteContact: String?, sipRequest: String?) {
        Log.i("onCallConnected: callId: $callId, remoteContact: $remoteContact, sipRequest: $sipRequest")
        // On launches that are not from a push, null contacts and do-not-disturb contacts are
        // ignored. Push launches handle every connection.
        if(!intent.getBooleanExtra("PhoneFromPush", false))
            if (remoteContact == null || remoteContact.contains(voipManager.doNotDisturbEnable) || remoteContact.contains(voipManager.doNotDisturbDisable))
                return
        stopRingTone()
        voipCHANNEL.invokeMethod("callState", VoipCallState.Connected.toString())
        flutterEngine?.navigationChannel?.pushRoute("/voip/call")

        forceOnScreen = false
        proximityWakeLock?.acquire()
        // Marks the current log entry as picked up and reports it through the channel.
        pickUpCallToLog(voipCHANNEL)
        Log.i("onCallConnected")
    }

    override fun onCallError(remoteContact: String?, statusCode: Int, message: String?) {
        TODO("Not yet implemented")
    }

    /**
     * Invoked by the SDK and also directly, with id -1, by hangUp, rejectCall, callDeclined and
     * the pickup timeout. The same filter as onCallConnected applies to contacts.
     */
    override fun onCallDisconnected(callId: Int, remoteContact: String?, statusCode: Int, statusMessage: String?, sipPacket: String?) {
        Log.i("onCallDisconnected - callId: $callId, remoteContact: $remoteContact, statusCode: $statusCode, statusMessage: $statusMessage, sipPacket: $sipPacket")
        if(!intent.getBooleanExtra("PhoneFromPush", false))
            if (remoteContact == null || remoteContact.contains(voipManager.doNotDisturbEnable) || remoteContact.contains(voipManager.doNotDisturbDisable))
                return
        stopRingTone()
        flutterEngine?.navigationChannel?.pushRoute("/exit")
        // The disconnected listener is set again only in onCreate, so this instance receives no
        // later disconnects.
        phone!!.setCallDisconnectedListener(null)
        // Callers that need Reject set it after this call returns, because this line resets
        // callAction to Unknown.
        callAction = CallActionIntention.Unknown
        proximityWakeLock?.release()
        forceOnScreen = true
        activeCallId = -1
        voipCHANNEL.invokeMethod("callState", VoipCallState.Unknown.toString())
        CodeUtils.runOnUIThread {
            // SplashScreen starts only after the call log stream emits. NEW_TASK is needed because
            // the start uses an application context, and CLEAR_TOP removes the activities above an
            // existing SplashScreen.
            endCurrentCallToLog(voipCHANNEL).subscribe {
                CFApp.storedContext.startActivity(Intent(CFApp.storedContext, SplashScreen::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
        }
    }

    /**
     * This overload only logs. All teardown happens in the five-parameter onCallDisconnected
     * above.
     */
    override fun onCallDisconnected(callId: Int, remoteContact: String?, statusCode: Int, statusMessage: String?) {
        Log.i("onCallDisconnected - $remoteContact")
    }

    override fun onRegistered(accId: Long) {
        Log.i("onRegistered => $accId")
        // The listener is cleared first so that a later registration event cannot run
        // openFlutterPage a second time.
        phone!!.setRegistrationStateListener(null)
        openFlutterPage()
    }

    override fun onUnRegistered(accId: Long) {
        Log.i("onUnRegistered")
        voipCHANNEL.invokeMethod("voipStatus", getVoipStatus())
        phone!!.setRegistrationStateListener(null)
    }

    override fun onRegistrationFailed(accId: Long, statusCode: Int, statusText: String?) {
        Log.i("onRegistrationFailed: aacId -> $accId, statusCode: $statusCode, statusText: $statusText ")
        // Codes below 400 are not taken as a final failure, so the listener is kept. For example,
        // a code of 100 keeps waiting, while 401 reports "error", shows the registering route, and
        // finishes the activity unless a Flutter screen is open. finish() does not stop the lines
        // that follow it from running.
        if (statusCode < 400) {
            phone!!.setRegistrationStateListener(this)
            return
        }
        if (!hasFlutterScreenOpen) finish()
        voipCHANNEL.invokeMethod("registrationState", gson.toJson(VoipRegistrationStatus("error", null)))
        flutterEngine?.navigationChannel?.pushRoute("/voip/registering")
        phone!!.setRegistrationStateListener(null)
    }

    override fun onCallConnected(callId: Int, remoteContact: String?) {
    }

    /**
     * The label is computed only on launches that are not from a push. It takes the text between
     * "<sip:" and the next "@". For example, "<sip:200@host>" gives "200", and when that equals
     * the reception extension the fixed label is used. In every other case Flutter gets the raw
     * contact.
     */
    override fun OnIncomingCall(callId: Int, remoteContact: String?, accountId: Long, sipRequest: String?) {
        val caller = if (remoteContact != null)
                if (!intent.getBooleanExtra("PhoneFromPush", false))
                    if (remoteContact.contains("<sip:") && remoteContact.split("<sip:")[1].split("@")[0] == voipManager.getReceptionExtension())
                        "Label_wdaa_reception"
                    else
                        null
                else null
            else null
        forceOnScreen = true
        activeCallId = callId
        voipCHANNEL.invokeMethod("newCall", gson.toJson(VoipCallFlutter(caller ?: remoteContact, true, "", false, activeCallId)))
        // Unknown replaces the current route with the incoming screen. Reject and PickUp apply the
        // choice made before the id was known, now using the real id.
        when (callAction) {
            CallActionIntention.Unknown -> {
                flutterEngine?.navigationChannel?.popRoute()
                flutterEngine?.navigationChannel?.pushRoute("/voip/incoming")
            }
            CallActionIntention.Reject ->
                rejectCall()
            CallActionIntention.PickUp -> {
                flutterEngine?.navigationChannel?.popRoute()
                pickupCall()
            }
            else -> Unit
        }
        // This clears any mute left from a previous call, and the zero speaker level that
        // setDoNotDisturbOption leaves, since both are SDK state that outlives the call.
        phone!!.setMicrophoneMute(false)
        // The connected listener is set again because the pickup timeout may have cleared it.
        phone!!.setCallConnectedListener(this)

        phone!!.setMicrophoneLevel(1.0f)
        phone!!.setSpeakerLevel(1.0f)
        // Each incoming call is logged, including one that is rejected at once through the Reject
        // intention.
        val voipCallLog = VoipCallLog(caller ?: remoteContact ?: "", remoteContact ?: "", activeCallId, true, true)
        addCallLog(voipCallLog, voipCHANNEL)
        Log.i("OnIncomingCall -> $callId -> Remote -> $remoteContact")
    }

    /**
     * This overload only logs. Incoming calls are handled by the four-parameter OnIncomingCall
     * above.
     */
    override fun OnIncomingCall(callId: Int, remoteContact: String?, accountId: Long) {
        Log.i("OnIncomingCall2 -> $callId -> Remote -> $remoteContact")
    }
}
