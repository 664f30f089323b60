package com.zalletra.doorlock.dormakaba

import android.content.Context
import com.carlosefonseca.common.extensions.debugLog
import com.carlosefonseca.common.utils.CodeUtils
import com.carlosefonseca.common.utils.Log
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import io.reactivex.Completable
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
class DormakabaSDKWrapper private constructor(private val context: Context) : Configurations() {
    /**
     * Reading this before InitSdkAction has run throws UninitializedPropertyAccessException.
     */
    lateinit var mManager: MobileManager


    /**
     * Every callback in mManagerCallBack is attached to each newly built manager.
     */
    fun getSdkManager(context: Context) =
        MobileManager(context, this).apply {
            for (cb in mManagerCallBack) {
                setManagerCallback(cb)
            }
        }

    /**
     * Throws IllegalArgumentException if either id is null. All work is done before returning, so
     * the returned Completable is already complete.
     */
    @Synchronized
    fun initSDK(hotelChainId: Int?, bookingId: Int?): Completable {
        Log.d("doorlock_debug", "init...")
        require(hotelChainId != null && bookingId != null) {
            "None of the following should be null: hotelChainId and bookingId"
        }

        val credentialChanged = setCredentialTokenAndDormakabaBkServerUrl(hotelChainId, bookingId)
        // Tells the chain setup whether the credential token or the server URL changed.
        setupDormakabaSubjectsEnabledChain(isAtleastOneOfCredentialsChanged = credentialChanged)

        return Completable.complete()
    }


    /*
    * ********************************************
    * ******* Initialization (if not done yet)
    * *******************************************
    * */
    private inner class InitSdkAction : Action {
        override fun run() {
            Log.d("doorlock_debug", "Initialize Dormakaba SDK...")
            // Throwing inside the Action makes the Completable built from it fail.
            if (!isReadyForInitialization()) {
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

            // A new manager is built on every run, before the listeners are registered.
            mManager = getSdkManager(context)
            registerListeners()
            if (mManager.isStarted) {
                pushStateSdkStatus(DormakabaUtils.SDKStatus.STARTED)
                Completable.complete()
            } else {
                // start runs on the UI thread, so run() returns before it finishes. The outcome is
                // reported later through pushStateSdkStatus.
                CodeUtils.runOnUIThread {
                    try {
                        mManager.start(
                            registrationConfigs.mobileAppId,
                            registrationConfigs.mobileAppTechUser,
                            registrationConfigs.mobileAppTechPassword,
                            registrationConfigs.serverUrl
                        )
                        if (mManager.isStarted)
                            pushStateSdkStatus(DormakabaUtils.SDKStatus.STARTED)
                        else
                            pushStateSdkStatus(DormakabaUtils.SDKStatus.NOT_STARTED)
                    } catch (e: LegicMobileSdkException) {
                        pushStateSdkStatus(DormakabaUtils.SDKStatus.NOT_STARTED)
                        Log.d("doorlock_debug", e.message ?: "ERROR MESSAGE NOT FOUND!")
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
         * combineLatest emits only once all five subjects have emitted at least once. Each
         * emission ignores the combined values and reads the state again from
         * DormakabaStatus.getCurrentState(). distinctUntilChanged keeps a repeated value from
         * re-running the handler.
         */
        override fun invoke(): Completable {
            // Completes once the key is ready, which stops the state machine
            val triggerCompletable = CompletableSubject.create()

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

        private inner class StateHandler(private val triggerCompletable: CompletableSubject) :
            io.reactivex.functions.Function<DormakabaUtils.DormakabaStatus, CompletableSource> {

            /**
             * Throwing here, as the failed-registration states do, ends the stream with an error.
             */
            override fun apply(newState: DormakabaUtils.DormakabaStatus): CompletableSource {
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
                            // Each !! throws a NullPointerException if that value is null.
                            getCredentialId(backendApi!!, guestConfig!!, storage!!)
                                .flatMapCompletable {
                                    Log.d("doorlock_debug", "CredentialId is received!")
                                    // Pushing a new sync status makes combineLatest emit again, so
                                    // the state is re-evaluated. This only happens if the value
                                    // differs from the last one.
                                    pushStateSynch(DormakabaUtils.SynchronizationStatus.NOT_STARTED)
                                    Completable.complete()
                                }
                        } else
                            getCardsDormakaba()

                    is DormakabaUtils.DormakabaStatus.NotReady.KeyDeployingINProgress -> {
                        // Keys are synchronised first; cards are fetched only after that
                        // completes.
                        synchroniseMobileKeys().andThen(getCardsDormakaba())
                    }
                    is DormakabaUtils.DormakabaStatus.NotReady.KeyNotFound -> {
                        triggerCompletable.onErrorComplete()
                        // Ends the state machine with an error.
                        Completable.error(IllegalStateException("Key Not Found!"))
                    }

                    is DormakabaUtils.DormakabaStatus.Ready -> {
                        // Completing the trigger stops the stream through takeUntil.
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
         * True only for NOT_STARTED.
         */
        override fun test(it: DormakabaUtils.SDKStatus) =
            it == DormakabaUtils.SDKStatus.NOT_STARTED
    }


    private object ToCompletable : io.reactivex.functions.Function<DormakabaUtils.SDKStatus, CompletableSource> {
        /**
         * Completes at once, whatever the status.
         */
        override fun apply(it: DormakabaUtils.SDKStatus) = Completable.complete()
    }


    object MobileKeyReady : io.reactivex.functions.Function<DormakabaUtils.KeyStatus, Boolean> {
        /**
         * True only for KEY_DEPLOYED.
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
        override fun accept(status: DormakabaUtils.SDKStatus) {
            // The status value is ignored. Any status completes the trigger, and later calls have
            // no further effect.
            triggerCompletable.onComplete()
        }
    }



}
