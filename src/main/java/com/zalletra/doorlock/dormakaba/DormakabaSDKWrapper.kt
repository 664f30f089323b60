/*
 * Drives a door-lock mobile SDK from credentials to a usable key, then relays lock events. initSDK
 * stores a "<hotelChainId>-<bookingId>" token and, when that token changed, pushes starting values
 * into five status subjects held by the parent class: SDK status, two registration phases,
 * synchronization and key status. Subscribing to enabledStateMachine combines those subjects and
 * turns each change into the current overall state. For each state it runs one step: start the
 * SDK, register in two phases, activate BLE and synchronize, fetch a credential ID, or scan the
 * SDK's files for a key. The SDK answers asynchronously through the listener callbacks below,
 * which push new statuses and so trigger the next step, until a Ready state completes the machine
 * or 200 seconds pass. activateCardDorkomaba and unregisterDormakabaLock act on the same manager
 * afterwards.
 */
package com.zalletra.doorlock.dormakaba

import android.bluetooth.BluetoothAdapter
import android.content.Context

import com.carlosefonseca.common.extensions.debugLog
import com.carlosefonseca.common.utils.CodeUtils
import com.carlosefonseca.common.utils.Log
import com.zalletra.doorlock.DoorLockGuestConfig
import com.zalletra.doorlock.backend.BackendApiClient
import com.zalletra.doorlock.backend.BackendStoreInterface
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.listener.LegicMobileSdkEventListener
import com.legic.mobile.sdk.api.listener.LegicMobileSdkPasswordEventListener
import com.legic.mobile.sdk.api.listener.LegicMobileSdkRegistrationEventListener
import com.legic.mobile.sdk.api.listener.LegicMobileSdkSynchronizeEventListener
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListener
import com.legic.mobile.sdk.api.listener.LegicReaderEventListener
import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkPushType
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode
import com.legic.mobile.sdk.api.types.LegicNeonFileState
import com.legic.mobile.sdk.api.types.RfInterface
import com.legic.mobile.sdk.api.types.RfInterfaceState

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.CompletableSource
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.CompletableSubject
import java.util.concurrent.TimeUnit

/*
 * Wrapper has multiple goals: It checks and causes (if needed) the following (with callbacks):
 *      1- Initialize SDK
 *      2- make sure that it is registered
 *      3- Say it is ready to use, when the key is deployed
 *      4- Retrieve the card ID if needed
 *      5- Manual synchronization if needed
 * */
class DormakabaSDKWrapper(
    internal val context: Context,
    internal val registrationConfigs: DormakabaRegistrationConfigs,
    internal val storage: BackendStoreInterface
) : DormakabaUtils(),
    LegicMobileSdkSynchronizeEventListener,
    LegicMobileSdkRegistrationEventListener,
    LegicReaderEventListener, LegicNeonFileEventListener,
    LegicMobileSdkPasswordEventListener,
    LegicMobileSdkEventListener {

    companion object {
        /**
         * Tag for most log lines; the state-machine, start-up and key activation paths log under
         * "doorlock_debug" instead.
         */
        private val TAG = DormakabaSDKWrapper::class.java.simpleName

        /**
         * Logged in place of an SDK exception message when that message is null.
         */
        const val EMPTY_ERROR_MESSAGE = "ERROR MESSAGE NOT FOUND!"
    }


    /**
     * Builds a fresh manager with this wrapper as its owner and hands it every listener already in
     * mManagerCallBack; a listener added to the list later reaches only managers built after that.
     */
    override fun getSdkManager(context: Context?) =
        MobileManager(context, this).apply {
            for (cb in mManagerCallBack) {
                setManagerCallback(cb)
            }
        }

    /**
     * Synchronized on the wrapper, so two callers cannot interleave the token compare-and-set
     * below. It only stores credentials and resets statuses; the SDK itself is started later by
     * the state machine, so the returned Completable is already complete.
     */
    @Synchronized
    fun initSDK(hotelChainId: Int?, bookingId: Int?): Completable {
        Log.d("doorlock_debug", "init...")
        // Fails with IllegalArgumentException before any state is touched when either ID is null.
        require(hotelChainId != null && bookingId != null) {
            "None of the following should be null: hotelChainId and bookingId"
        }

        val credentialChanged = setCredentialTokenAndDormakabaBkServerUrl(hotelChainId, bookingId)
        // Example: with a stored token "12-345", a call with 12 and 345 yields false, so a running
        // machine keeps its progress; 12 and 346 yields true, and every status goes back to its
        // starting value.
        setupDormakabaSubjectsEnabledChain(isAtleastOneOfCredentialsChanged = credentialChanged)

        return Completable.complete()
    }

    /** Extra SDK event callbacks each new manager gets. */
    val mManagerCallBack = mutableListOf<LegicMobileSdkEventListener>()

    /** Takes "<hotelChainId>-<bookingId>" as the credential token; true when it changed. */
    private fun setCredentialTokenAndDormakabaBkServerUrl(hotelChainId: Int, bookingId: Int) =
        "$hotelChainId-$bookingId".let { token -> (token != credentialToken).also { credentialToken = token } }

    /** Changed credentials start the states over, so the state machine starts and registers again. */
    private fun setupDormakabaSubjectsEnabledChain(isAtleastOneOfCredentialsChanged: Boolean) {
        if (isAtleastOneOfCredentialsChanged) resetState()
    }


    /*
    * ********************************************
    * ******* Initialization (if not done yet)
    * *******************************************
    * */
    private inner class InitSdkAction : Action {
        /**
         * Runs when the machine computes that the SDK is not started. With no credential token it
         * throws NullPointerException, which fails this step and with it the whole state machine.
         */
        override fun run() {
            Log.d("doorlock_debug", "Initialize Dormakaba SDK...")
            if (!isReadyForInitialization) {
                // Only whether the token is set is reported, never its value
                val tokenState = if (credentialToken.isNullOrEmpty()) "<empty>" else "<set>"
                Log.d(
                    "doorlock_debug",
                    "Error in values of token=$tokenState  or  dormakabaBkServerUrl=${registrationConfigs.serverUrl} "
                )
                throw NullPointerException(
                    "None of the following should be empty or null: token=$tokenState  and  dormakabaBkServerUrl=${registrationConfigs.serverUrl} "
                )
            }

            // A new manager replaces any earlier one on every run, and this wrapper registers for
            // its events before start is attempted.
            mManager = getSdkManager(context)
            registerListeners()
            // An already started manager only needs the STARTED status pushed for the machine to
            // move on.
            if (mManager.isStarted) {
                pushStateSdkStatus(DormakabaUtils.SDKStatus.STARTED)
                Completable.complete()
            } else {
                // Start is posted to the UI thread, so run() returns before it happens; the
                // outcome reaches the machine only through the STARTED or NOT_STARTED status
                // pushed afterwards.
                CodeUtils.runOnUIThread {
                    try {
                        mManager.start(
                            registrationConfigs.mobileAppId,
                            registrationConfigs.mobileAppTechUser,
                            registrationConfigs.mobileAppTechPassword,
                            registrationConfigs.serverUrl
                        )
                        // start can return without throwing and still leave the manager stopped,
                        // so the status is read back rather than assumed.
                        if (mManager.isStarted)
                            pushStateSdkStatus(DormakabaUtils.SDKStatus.STARTED)
                        else
                            pushStateSdkStatus(DormakabaUtils.SDKStatus.NOT_STARTED)
                    } catch (e: LegicMobileSdkException) {
                        // A failed start is logged, not rethrown, and leaves the status
                        // NOT_STARTED.
                        pushStateSdkStatus(DormakabaUtils.SDKStatus.NOT_STARTED)
                        Log.d("doorlock_debug", e.message ?: EMPTY_ERROR_MESSAGE)
                    }
                }
            }
        }
    }




    /*
    * ****************************************************************
    * *******                                                   ******
    * ******* Dormakaba SDK  StateMachine                       ******
    * *******         for adding Credentials and                ******
    * *******         synchronization trials                    ******
    * ****************************************************************
    * */
    inner class EnabledStateMachine :
        () -> Completable {


        /**
         * Each invoke builds a new chain with its own trigger subject; through the lazy
         * enabledStateMachine this runs once, so every subscriber shares one trigger.
         */
        override fun invoke(): Completable {
            // Completes once the key is ready, which stops the state machine
            val triggerCompletable = CompletableSubject.create()

            // combineLatest emits only after each of the five subjects has produced a value, and
            // distinctUntilChanged drops repeats of an unchanged value. The combiner ignores the
            // values and reads the overall state from getCurrentState. switchMapCompletable
            // disposes the previous step when a new state arrives, takeUntil ends the chain when
            // the trigger completes, and timeout fails it with a TimeoutException if it has not
            // ended 200 seconds after subscription.
            return Observables.combineLatest(
                sDKStatusSubject.distinctUntilChanged().debugLog("doorlock_debug", "SDK_Status"),

                registrationStatusPhase1Subject.distinctUntilChanged().debugLog("doorlock_debug", "registrationStatus_Phase1"),

                registrationStatusPhase2Subject.distinctUntilChanged().debugLog("doorlock_debug", "registrationStatus_Phase2"),

                syncStatusSubject.distinctUntilChanged().debugLog("doorlock_debug", "syncStatusSubject"),
                keyStatusSubject.distinctUntilChanged().debugLog("doorlock_debug", "keyStatusSubject")
            ) { _, _, _, _, _ ->
                DormakabaUtils.DormakabaStatus.getCurrentState()
            }.debugLog(
                "doorlock_debug",
                "*********************************  New State in StateMachine ****************************"
            )
                .switchMapCompletable(StateHandler(triggerCompletable))
                .takeUntil(triggerCompletable)
                .timeout(
                    // time allowed for the whole registration after subscribing
                    200L,
                    TimeUnit.SECONDS
                )
        }

        /**
         * Maps each overall state to the step that should move it forward; a thrown exception or
         * an error Completable ends the whole machine with that error.
         */
        private inner class StateHandler(private val triggerCompletable: CompletableSubject) :
            io.reactivex.functions.Function<DormakabaUtils.DormakabaStatus, CompletableSource> {

            override fun apply(newState: DormakabaUtils.DormakabaStatus): CompletableSource {
                // The failed-registration states throw here rather than retry, so one SDK failure
                // in either phase stops the machine.
                return when (newState) {
                    is DormakabaUtils.DormakabaStatus.NotReady.SdkNotStarted -> initSdk()

                    is DormakabaUtils.DormakabaStatus.NotReady.Phase1RegistrationNotDone -> initiateRegistration()
                    is DormakabaUtils.DormakabaStatus.NotReady.Phase1RegistrationFailed -> throw IllegalStateException("Phase1 Registration Failed")
                    is DormakabaUtils.DormakabaStatus.NotReady.Phase2RegistrationNotDone -> completeRegister()
                    is DormakabaUtils.DormakabaStatus.NotReady.Phase2RegistrationFailed -> throw IllegalStateException("Phase2 Registration Failed")

                    is DormakabaUtils.DormakabaStatus.NotReady.SynchronizationNotDone ->
                        // Activate BLE first, then synchronise the mobile keys
                        activateBleInterface().andThen(synchroniseMobileKeys())

                    is DormakabaUtils.DormakabaStatus.NotReady.SynchronizationRunning -> Completable.complete()

                    is DormakabaUtils.DormakabaStatus.NotReady.KeyNotDeployed ->
                        if (storage.keyId == null) {
                            // The !! makes this step throw NullPointerException, ending the
                            // machine, when backendApi or guestConfig has not been set.
                            getCredentialId(backendApi!!, guestConfig!!, storage)
                                .flatMapCompletable {
                                    Log.d("doorlock_debug", "CredentialId is received!")
                                    // Pushing synchronization NOT_STARTED yields a new state only
                                    // if that status differs from the last one the machine saw.
                                    pushStateSynch(DormakabaUtils.SynchronizationStatus.NOT_STARTED)
                                    Completable.complete()
                                }
                        } else
                            getCardsDormakaba()

                    is DormakabaUtils.DormakabaStatus.NotReady.KeyDeployingINProgress -> {
                        // A deployment still in progress is synchronized again and the files
                        // re-read, so a finished deployment can update the key status.
                        synchroniseMobileKeys().andThen(getCardsDormakaba())
                    }
                    is DormakabaUtils.DormakabaStatus.NotReady.KeyNotFound -> {
                        triggerCompletable.onErrorComplete()
                        // The machine fails with an IllegalStateException saying "Key Not Found!".
                        Completable.error(IllegalStateException("Key Not Found!"))
                    }

                    is DormakabaUtils.DormakabaStatus.Ready -> {
                        // Completing the trigger lets takeUntil complete the whole machine
                        // successfully.
                        triggerCompletable.onComplete()
                        Completable.complete()
                    }

                    // Should not be reached; guards against states added later
                    else -> {
                        throw IllegalStateException("Key Not Found!")
                    }
                }
            }
        }
    }


    /*
    * *************************
    * *******   Unregistering
    * *************************
    * */
    private object LogSuccess : Action {
        /**
         * Logs once the unregister chain in unregisterDormakabaLock completes.
         */
        override fun run() {
            Log.d("doorlock_debug", "Unregistering was successful")
        }
    }



    /*
    * ****************************
    * *******   Other functions
    * ****************************
    * */
    object NotStartedPredicate : Predicate<DormakabaUtils.SDKStatus> {
        /**
         * Lets the unregister chain react only to NOT_STARTED, which resetState pushes after a
         * successful unregister.
         */
        override fun test(status: DormakabaUtils.SDKStatus) =
            status == DormakabaUtils.SDKStatus.NOT_STARTED
    }


    private object ToCompletable : io.reactivex.functions.Function<DormakabaUtils.SDKStatus, CompletableSource> {
        /**
         * Turns each matching status into an empty completion; the chain ends through takeUntil,
         * not through these values.
         */
        override fun apply(status: DormakabaUtils.SDKStatus) = Completable.complete()
    }


    object MobileKeyReady : io.reactivex.functions.Function<DormakabaUtils.KeyStatus, Boolean> {
        /**
         * Only KEY_DEPLOYED counts as ready; every other key status, deployment in progress
         * included, maps to false.
         */
        override fun apply(status: DormakabaUtils.KeyStatus): Boolean {
            return when (status) {
                DormakabaUtils.KeyStatus.KEY_DEPLOYED -> {
                    true
                }

                else -> false
            }
        }

    }

    private class TriggerOnStatus(private val triggerCompletable: CompletableSubject) :
        Consumer<DormakabaUtils.SDKStatus> {
        /**
         * Completes the subject on the first status it receives, which makes takeUntil end the
         * unregister chain.
         */
        override fun accept(status: DormakabaUtils.SDKStatus) {
            triggerCompletable.onComplete()
        }
    }



    /**
     * Starts from the stored setup ID, so the first initSDK call resets state only when its token
     * differs from that ID's string form.
     */
    var credentialToken: String? = storage.getSetupId()?.toString()
    /**
     * Must be set, together with guestConfig, before the machine fetches a credential ID.
     */
    var backendApi: BackendApiClient? = null

    /**
     * One-based position, in the SDK's file list, of the key found by getCardsDormakaba; cleared
     * on a successful unregister.
     */
    private var doormakabaActiveIndex: Int? = null
        set(value) {
            // Only null or a value above zero is stored; 0 or -1 both leave the field null.
            field = if (value == null || value > 0) {
                value
            } else {
                IllegalArgumentException("Trying to set a negative Index on doormakabaActiveIndex while the value should be null or a positive number.")
                null
            }
        }

    /**
     * Set when a scan finds a deployed or deploying key and cleared only by a successful
     * unregister, so a later scan that finds nothing does not push KEY_NOT_FOUND.
     */
    var foundKey: Boolean = false
    var guestConfig: DoorLockGuestConfig? = null

    /**
     * Built on first access; each subscription runs the machine from the statuses current at that
     * moment.
     */
    val enabledStateMachine: Completable by lazy {
        EnabledStateMachine()()
    }

    /**
     * True for any non-empty token; InitSdkAction refuses to start the SDK otherwise.
     */
    val isReadyForInitialization: Boolean
        get() = !credentialToken.isNullOrEmpty()

    /**
     * Asked of the current manager on every read, not cached.
     */
    val isRegisteredToBackend: Boolean
        get() = mManager.isRegisteredToBackend

    /**
     * Switches the manager to LC project addressing and activates BLE only when the device
     * supports it and it is not already active, so repeated calls do not activate it twice.
     */
    fun activateBleInterface(): Completable {
        return Completable.fromAction {
            try {
                mManager.lcProjectAddressingMode = true
                if (mManager.isRfInterfaceSupported(RfInterface.BLE) && !mManager.isRfInterfaceActive(
                        RfInterface.BLE
                    )
                ) {
                    mManager.activateRfInterface(RfInterface.BLE)
                }
            } catch (e: Error) {
                Completable.error(e)
            }
        }
    }

    fun initSdk(): Completable {
        return Completable.fromAction(InitSdkAction())
    }

    /**
     * Initiate registration as output of this function, event will be fired that
     * will tell if registration is fine.
     */
    fun initiateRegistration(): Completable {
        // When already registered, both phase subjects get SUCCESS directly and no SDK
        // registration call is made. Otherwise the SDK call only starts registration, and its
        // outcome arrives in backendRegistrationStartDoneEvent.
        return Completable.fromAction {
            Log.d(TAG, "initiateRegistration ....")
            if (isRegisteredToBackend) {
                registrationStatusPhase1Subject.onNext(BackendRegistrationStartStatus.SUCCESS)
                registrationStatusPhase2Subject.onNext(BackendRegistrationStartStatus.SUCCESS)
                Completable.complete()
            } else {
                // If checking BLE support throws, the error is logged and registration still
                // starts with an empty interface list.
                val rfsList = mutableListOf<RfInterface>()
                try {
                    if (mManager.isRfInterfaceSupported(RfInterface.BLE)) {
                        rfsList.add(RfInterface.BLE)
                        Log.d(TAG, "Adding BLE...")
                    }
                } catch (e: LegicMobileSdkException) {
                    Log.d(TAG, "Exception during registration: ${e.localizedMessage}")
                }

                // The identifier has the form "<mobileAppId>-<deviceId>"; with no guestConfig it
                // ends in "-null".
                mManager.initiateRegistration(
                    "${registrationConfigs.mobileAppId}-${guestConfig?.deviceId}",
                    rfsList,
                    registrationConfigs.lcConfirmationMethod,
                    "",
                    LegicMobileSdkPushType.GCM
                )
                Completable.complete()
            }
        }
    }


    /**
     * Complete the registrtion, if successfull then subscription on
     * backendRegistrationFinishedDoneEvent will be fired for some actions.
     */
    fun completeRegister(): Completable {
        // Registers with the credential token only when the manager is not registered yet; the SDK
        // reports the result through backendRegistrationFinishedDoneEvent, which pushes the phase
        // 2 status.
        return Completable.fromAction {
            Log.d(TAG, "Completing the registration ....")

            Completable.complete()

            if (!isRegisteredToBackend) {
                mManager.register(credentialToken)
            }

            Completable.complete()
        }

    }

    /**
     * Synchronises the mobile keys with the backend.
     */
    fun synchroniseMobileKeys(): Completable {
        // Only starts synchronization; backendSynchronizeStartEvent and
        // backendSynchronizeDoneEvent push RUNNING and then COMPLETED or FAILED.
        return Completable.fromAction {
            mManager.synchronizeWithBackend()
        }
    }


    /**
     * Scans the SDK's files in order and stops at the first one with a non-empty ID whose state is
     * deployed or deploy in progress. It stores that file's one-based position and pushes its
     * state as the key status. Each file scanned gets its state added to the debug key info under
     * "Index: n", with n zero-based; files with a non-empty ID also get their ID and metadata.
     */
    fun getCardsDormakaba(): Completable = Completable.fromAction {
        try {
            val files = mManager.allFiles
            // Example: if the third file is the deployed key, i is 2 for it, its label is "Index:
            // 2" and doormakabaActiveIndex becomes 3.
            var i = 0
            for (file in files) {
                val index = i + 1
                val fileInfos = "Index: $i"
                addKeyInfoForDebug(fileInfos, "State", file.fileState.toString())

                val fileId = file.fileId
                if (fileId.isNotEmpty()) {
                    Log.d(TAG, file.fileState.toString())
                    addKeyInfoForDebug(
                        fileInfos, "File Id", dataToByteString(
                            file.fileId
                        )
                    )
                    file.metaData.keys.forEach {
                        addKeyInfoForDebug(
                            fileInfos,
                            it,
                            file.metaData[it]!!.stringValue
                        )
                    }
                    Log.d(TAG, "fileInfos=$fileInfos")


                    if (keyIsDeployedOrInDeployment(file)) {
                        foundKey = true
                        doormakabaActiveIndex = index
                        pushStateKeyStatus(file.fileState.toString())
                        return@fromAction
                    }
                }
                // Advances for every file, including those with an empty ID, so stored positions
                // match the list activateCardDorkomaba reads.
                i = index
            }
            // With no match and no key found earlier, KEY_NOT_FOUND is pushed; an earlier find
            // suppresses it.
            if (!foundKey) {
                Log.d(TAG, "No keys found.")
                pushStateKeyStatus(null, KeyStatus.KEY_NOT_FOUND)
            }
        } catch (e: LegicMobileSdkException) {
            // SDK errors are only logged: no status is pushed and the Completable still completes.
            Log.d(TAG, "Error getting files from sdk: ${e.localizedMessage}")
        }
    }

    /**
     * DEPLOYED and DEPLOY_IN_PROGRESS count as a key; every other state does not.
     */
    private fun keyIsDeployedOrInDeployment(file: LegicNeonFile): Boolean {
        return when (file.fileState) {
            LegicNeonFileState.DEPLOYED,
            LegicNeonFileState.DEPLOY_IN_PROGRESS -> true
            else -> false
        }
    }

    /**
     * True when the room has at least one ASCII letter, e.g. "12B"; "1204", a null room or no
     * guestConfig give false.
     */
    private fun roomIsAlphaNumeric() = guestConfig?.room?.matches(".*[A-Za-z].*".toRegex()) ?: false

    /**
     * Makes the key file found by getCardsDormakaba the active default file and reports progress
     * through the lock and key-activation statuses. Errors in the try block are not thrown; they
     * end as KeyActivationStatus.FAILED.
     */
    fun activateCardDorkomaba() {
        pushStateLockStatus(LockStatus.READY)
        val fallbackErrorMessage = "Error in activateCardDorkomaba"
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A device without an adapter and one with Bluetooth off are reported with different lock
        // statuses.
        if (mBluetoothAdapter == null) {
            pushStatekeyActivationStatus(KeyActivationStatus.NOT_APPLICABLE)
            pushStateLockStatus(LockStatus.BLUETOOTH_NOT_FOUND)
            Completable.complete()
        } else if (!mBluetoothAdapter.isEnabled) {
            // Bluetooth is not enabled
            pushStatekeyActivationStatus(KeyActivationStatus.NOT_APPLICABLE)
            pushStateLockStatus(LockStatus.BLUETOOTH_NOT_ENABLED)
            Completable.complete()
        }


        try {
            val files = mManager.allFiles
            Log.d(
                "doorlock_debug",
                "files=$files, files.size=${files.size}"
            )

            Log.d(
                "doorlock_debug",
                "doormakabaActiveIndex=$doormakabaActiveIndex"
            )
            // The stored index is 1-based and capped at the number of files.
            val maxIndex = if (doormakabaActiveIndex!! > files.size) files.size
            else doormakabaActiveIndex!!

            // Example: index 3 with two files clamps to 2 and activates files[1]; a null index or
            // an empty file list throws and is reported as FAILED.
            val activeFile = files[maxIndex - 1]
            Log.d(
                "doorlock_debug",
                "fileId=${dataToByteString(activeFile.fileId)}"
            )
            // The file is activated first, then set as the LC project default.
            mManager.activateFile(activeFile)
            mManager.setDefault(
                activeFile,
                LegicNeonFileDefaultMode.LC_PROJECT_DEFAULT, true
            )
            pushStatekeyActivationStatus(KeyActivationStatus.ACTIVATED)
            Completable.complete()
        } catch (e: LegicMobileSdkException) {
            Log.d("doorlock_debug", e.localizedMessage ?: fallbackErrorMessage)
            pushStatekeyActivationStatus(KeyActivationStatus.FAILED)
        } catch (e: Exception) {
            Log.d("doorlock_debug", e.message ?: fallbackErrorMessage)
            pushStatekeyActivationStatus(KeyActivationStatus.FAILED)
        }
    }


    /**
     * Deactivates each file currently in DEPLOYED state; files in other states are left as they
     * are.
     */
    fun deactivateAllCards() {
        try {
            mManager.getAllFilesWithState(LegicNeonFileState.DEPLOYED)
                .forEach {
                    mManager.deactivateFile(it)
                }
        } catch (e: Error) {
            Log.e(TAG, "Error deactivating files: ${e.message}")
        }
    }

    /**
     * Unregister form dormakabaLock, if completed event well be thrown that can
     * be subscribed by process to know the status.
     */
    fun unregisterDormakabaLock(): Completable {
        // When not registered, the result is an already complete Completable. Otherwise unregister
        // is sent when this method is called, not on subscription. The returned Completable
        // completes when sDKStatusSubject emits NOT_STARTED, which backendUnregisterDoneEvent
        // causes through resetState on success.
        return try {
            if (!isRegisteredToBackend) {
                Completable.complete()
            } else {
                mManager.unregister()
                val unregisterSubject = CompletableSubject.create()
                sDKStatusSubject
                    .filter(NotStartedPredicate)
                    .doOnNext(TriggerOnStatus(unregisterSubject))
                    .flatMapCompletable(ToCompletable)
                    .takeUntil(unregisterSubject)
                    .doOnComplete(LogSuccess)

            }
        } catch (e: Exception) {
            // An UninitializedPropertyAccessException is treated as no manager existing yet, so
            // the call completes; any other exception becomes an error Completable.
            when (e is UninitializedPropertyAccessException) {
                true -> {
                    Log.v(TAG, "unregisterDormakabaLock: mManager not initialized yet.")
                    Completable.complete()
                }
                false -> {
                    Completable.error(e)
                }
            }
        }
    }

    /**
     * When the backend registration is started this event is thrown once the
     * registration has been completed with a server (Legic backend).
     */
    override fun backendRegistrationStartDoneEvent(status: LegicMobileSdkStatus?) {
        // A null status is ignored, leaving phase 1 unchanged; a failure is also handed to
        // handleSdkErrors.
        status?.let {
            if (it.isSuccess) {
                Log.d(TAG, "Registration Step 1 done with status $status")
                pushStatePhase1(BackendRegistrationStartStatus.SUCCESS)
            } else {
                pushStatePhase1(BackendRegistrationStartStatus.FAILED)
                handleSdkErrors(status)
            }
        }
    }

    /**
     * Backend register done event
     */
    override fun backendRegistrationFinishedDoneEvent(status: LegicMobileSdkStatus?) {
        // Same handling as phase 1, applied to the phase 2 subject.
        status?.let {
            when (it.isSuccess) {
                true -> {
                    Log.d(TAG, "Registration Step 2 done with status $status")
                    pushStatePhase2(BackendRegistrationStartStatus.SUCCESS)
                }
                false -> {
                    pushStatePhase2(BackendRegistrationStartStatus.FAILED)
                    handleSdkErrors(status)
                }
            }
        }
    }

    override fun backendSynchronizeStartEvent() {
        Log.d(TAG, "Synchronize started...")
        // Marks synchronization as running; the done event below replaces this status.
        pushStateSynch(SynchronizationStatus.RUNNING)
    }

    override fun backendSynchronizeDoneEvent(status: LegicMobileSdkStatus?) {
        // A null status is ignored, leaving the last synchronization status in place.
        status?.let {
            when (it.isSuccess) {
                true -> {
                    Log.d(TAG, "Synchronize done with status $status")
                    pushStateSynch(SynchronizationStatus.COMPLETED)
                }
                false -> {
                    pushStateSynch(SynchronizationStatus.FAILED)
                    handleSdkErrors(status)
                }
            }
        }
    }

    /**
     * Pushes the starting value into each of the five subjects the state machine combines, so a
     * running machine recomputes its state; called on a credential change and on a successful
     * unregister.
     */
    fun resetState() {
        pushStateSdkStatus(SDKStatus.NOT_STARTED)
        pushStatePhase1(BackendRegistrationStartStatus.NOT_DONE_YET)
        pushStatePhase2(BackendRegistrationStartStatus.NOT_DONE_YET)
        pushStateSynch(SynchronizationStatus.NOT_STARTED)
        pushStateKeyStatus(null, KeyStatus.EMPTY)
    }

    override fun backendUnregisterDoneEvent(status: LegicMobileSdkStatus?) {
        status?.let {
            if (it.isSuccess) {
                Log.d(TAG, "Unregister done with status $status")
                // Along with the statuses, the found-key flag and stored index are cleared, so the
                // next scan starts fresh.
                resetState()
                foundKey = false
                doormakabaActiveIndex = null
            } else {
                handleSdkErrors(status)
            }
        }
    }

    /**
     * Only logs or forwards errors; no status changes here.
     */
    override fun backendRequestAddFileDoneEvent(legicSdkStatus: LegicMobileSdkStatus?) {
        legicSdkStatus?.let {
            if (it.isSuccess) {
                Log.d(TAG, "Backend Request add file done with status $it")
            } else {
                handleSdkErrors(it)
            }

        }
    }

    override fun backendRequestRemoveFileDoneEvent(status: LegicMobileSdkStatus?) {
        status?.let {
            if (it.isSuccess) {
                Log.d(TAG, "Backend Request remove file done with status $it")
            } else {
                handleSdkErrors(it)
            }
        }
    }

    /**
     * Called by the SDK during reading of the dor.
     * @param file
     * @param rfInterface
     */
    override fun readerReadFileEvent(file: LegicNeonFile?, rfInterface: RfInterface?) {
        // Replies to each read on the same interface with a fixed three-byte message, sent
        // encrypted and MACed with the file keys; a failure to send is ignored.
        Log.d(TAG, "Reader read Event on file  $file on interface $rfInterface")
        val magicHandshake = byteArrayOf(0x00, 0x01, 0x01)
        try {
            mManager.sendLcMessage(
                magicHandshake,
                LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, rfInterface
            )
        } catch (e: LegicMobileSdkException) {
        }
    }

    /**
     * Registers this wrapper for all six SDK event kinds on the current manager. They share one
     * try block, so an exception stops the remaining registrations and is only logged.
     */
    fun registerListeners() {
        if (mManager == null) {
            return
        }
        try {
            mManager.registerForSynchronizeEvents(this)
            mManager.registerForRegistrationEvents(this)
            mManager.registerForReaderEvents(this)
            mManager.registerForFileEvents(this)
            mManager.registerForPasswordEvents(this)
            mManager.registerForSdkEvents(this)
        } catch (e: LegicMobileSdkException) {
            Log.d(TAG, "Could not register listener: ${e.localizedMessage}")
        }
    }

    /**
     * Takes the first key status the subject delivers to a new subscriber and errors if the
     * subject completes without one.
     */
    val isMobileKeyReady: Single<Boolean>
        get() = keyStatusSubject.firstOrError().map(MobileKeyReady)

    override fun readerWriteFileEvent(file: LegicNeonFile?, rfInterface: RfInterface?) {
        Log.d(TAG, "Reader write Event on file  $file on interface $rfInterface")
    }


    override fun readerPasswordRequestEvent(data: ByteArray?, rfInterface: RfInterface?) {
        Log.d(
            TAG,
            "Password request with bytes ${dataToByteString(
                data
            )}  interface:$rfInterface"
        )
    }

    /**
     * This and the neighbouring reader and interface callbacks only log; they change no status.
     */
    override fun sdkActivatedEvent(
        identifier: Long,
        mode: LegicMobileSdkFileAddressingMode?,
        rfInterface: RfInterface?
    ) {
        Log.d(
            TAG,
            "Interface activated, Identifier: $identifier mode: $mode interface:$rfInterface"
        )
    }

    override fun sdkDeactivatedEvent(
        identifier: Long,
        mode: LegicMobileSdkFileAddressingMode?,
        rfInterface: RfInterface?
    ) {
        Log.d(
            TAG,
            "Interface deactivated, Identifier: $identifier mode: $mode interface:$rfInterface"
        )
    }

    override fun sdkRfInterfaceChangeEvent(
        rfInterface: RfInterface?,
        state: RfInterfaceState?
    ) {
        Log.d(
            TAG,
            "Interface changed interface:$rfInterface new state: $state"
        )
    }

    /**
     * Receives events from the lock.
     * @param data
     * @param lcMessageMode
     * @param rfInterface
     */
    override fun readerLcMessageEvent(
        data: ByteArray?,
        lcMessageMode: LcMessageMode?,
        rfInterface: RfInterface?
    ) {
        Log.d(
            TAG,
            "LC message event data: ${dataToByteString(data)} " +
                    "mode: $lcMessageMode on interface $rfInterface"
        )
        // Collects the unlock result line; it is passed as the first argument to
        // addKeyInfoForDebug and then logged.
        var fileInfos = ""
        val bleMessage = BLEDataHandler(data)

        // Only the access-granted flag decides the lock status: UNLOCKED when granted, REJECTED
        // for anything else.
        if (bleMessage.isAccessGranted) {
            fileInfos += ("Door unlocked!!!\n")
            pushStateLockStatus(LockStatus.UNLOCKED)
        } else {
            fileInfos += ("Door unlock failed!!!\n")
            pushStateLockStatus(LockStatus.REJECTED)
        }
        addKeyInfoForDebug(
            fileInfos,
            "Raw Message from Lock",
            bleMessage.messageString.toString()
        )
        val interpretedMessageString = bleMessage.getInterpretedMessageString(context)
        addKeyInfoForDebug(
            fileInfos,
            "Interpreted Message from Lock", interpretedMessageString
        )
        Log.d("doorlock_debug", fileInfos)
    }

    override fun readerLcMessagePollingEvent(
        lcMessageMode: LcMessageMode?,
        rfInterface: RfInterface?
    ) {
        Log.d(
            TAG, "LC message polling event, " +
                    "mode: $lcMessageMode on interface $rfInterface"
        )
    }

    override fun readerConnectEvent(
        identifier: Long, mode: LegicMobileSdkFileAddressingMode?,
        readerType: Int, rfInterface: RfInterface?
    ) {
        Log.d(
            TAG, "Reader connect event, id : $identifier/$mode Reader Type: $readerType" +
                    " interface:$rfInterface"
        )
    }

    /**
     * Only logged; a changed file neither rescans keys nor updates the key status.
     */
    override fun backendFileChangedEvent(file: LegicNeonFile?) {
        Log.d(TAG, "File changed -> file $file")
    }


}
