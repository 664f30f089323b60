/*
 * Tracks the readiness of a door-lock setup built on the LEGIC mobile SDK as RxJava
 * BehaviorSubjects, one per concern: SDK start, two registration phases, synchronization, key, key
 * activation and lock. Callers push new values through the pushState methods, which log and emit
 * on the matching subject. howWorldLooksLike, reached through getCurrentState for the live values,
 * condenses five of these subjects into one DormakabaStatus by picking the first unmet step in a
 * fixed order. The backend helpers chain Single calls that create a setup or a key and write the
 * returned ids into a BackendStoreInterface, so a stored key id is reused on later calls. The
 * remaining members log SDK errors, obtain the SDK manager, format bytes as hex and build debug
 * text.
 */
package com.zalletra.doorlock.dormakaba

import android.content.Context
import com.carlosefonseca.common.extensions.debugLog
import com.carlosefonseca.common.utils.Log
import com.zalletra.doorlock.DoorLockGuestConfig
import com.zalletra.doorlock.backend.BackendApiClient
import com.zalletra.doorlock.backend.BackendStoreInterface
import com.zalletra.doorlock.backend.KeyResponse
import com.zalletra.doorlock.backend.SetupResponse
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.LegicMobileSdkManagerFactory
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.types.LegicMobileSdkErrorReason
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.RfInterface
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

/**
 * Open, so subclasses can override open members such as getSdkManager.
 */
open class DormakabaUtils {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, which is why
     * about() checks isInitialized first; getSdkManager returns a manager but does not assign it
     * here.
     */
    lateinit var mManager: LegicMobileSdkManager

    val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Each subject keeps its latest value and replays it to new subscribers at once. The defaults
     * are the starting states, so howWorldLooksLike fed with all five defaults (NOT_STARTED,
     * NOT_DONE_YET, NOT_DONE_YET, NOT_STARTED, EMPTY) returns SdkNotStarted.
     */
    val sDKStatusSubject: BehaviorSubject<SDKStatus> =
        BehaviorSubject.createDefault(SDKStatus.NOT_STARTED)
    val registrationStatusPhase1Subject: BehaviorSubject<BackendRegistrationStartStatus> =
        BehaviorSubject.createDefault(BackendRegistrationStartStatus.NOT_DONE_YET)
    val registrationStatusPhase2Subject: BehaviorSubject<BackendRegistrationStartStatus> =
        BehaviorSubject.createDefault(BackendRegistrationStartStatus.NOT_DONE_YET)
    val syncStatusSubject: BehaviorSubject<SynchronizationStatus> =
        BehaviorSubject.createDefault(SynchronizationStatus.NOT_STARTED)
    val keyStatusSubject: BehaviorSubject<KeyStatus> =
        BehaviorSubject.createDefault(KeyStatus.EMPTY)
    val keyActivationStatusSubject: BehaviorSubject<KeyActivationStatus> =
        BehaviorSubject.createDefault(KeyActivationStatus.DEACTIVATED)
    val lockStatusSubject: BehaviorSubject<LockStatus> =
        BehaviorSubject.createDefault(LockStatus.UNKNOWN)

    /**
     * Member extension usable only inside DormakabaUtils; it returns a new string and leaves the
     * receiver unchanged, because Kotlin strings are immutable.
     */
    fun String.append(str: Any?): String = this.plus(str)

    /**
     * Pure mapping from five status values to one DormakabaStatus; it reads no subjects itself,
     * and getCurrentState supplies their current values.
     */
    fun howWorldLooksLike(
        status: SDKStatus,
        registrationStatus_Phase1_status: BackendRegistrationStartStatus,
        registrationStatus_Phase2_status: BackendRegistrationStartStatus,
        syncStatusStatus: SynchronizationStatus,
        keyStatus: KeyStatus
    ): DormakabaStatus {

        // Branches are tried top to bottom, so a stage is reported only when every earlier stage
        // has succeeded. Example: STARTED, SUCCESS, SUCCESS, FAILED sync and any key value gives
        // SynchronizationNotDone, because the key is not looked at until sync is COMPLETED.
        return when {
            (status == SDKStatus.NOT_STARTED) -> {
                DormakabaStatus.NotReady.SdkNotStarted("SDK has not been started yet")
            }
            (status == SDKStatus.STARTED
                    && registrationStatus_Phase1_status == BackendRegistrationStartStatus.NOT_DONE_YET
                    ) -> {
                // Phase 1 is checked before phase 2, so while phase 1 is NOT_DONE_YET or FAILED
                // the phase 2 value has no effect.
                DormakabaStatus.NotReady.Phase1RegistrationNotDone(
                    "Problem in initial registration to Backend. Status is: $registrationStatus_Phase1_status"
                )
            }
            (status == SDKStatus.STARTED
                    && registrationStatus_Phase1_status == BackendRegistrationStartStatus.FAILED
                    ) -> {
                DormakabaStatus.NotReady.Phase1RegistrationFailed(
                    "Problem in initial registration to Backend. Status is: $registrationStatus_Phase1_status"
                )
            }
            (status == SDKStatus.STARTED
                    && registrationStatus_Phase1_status == BackendRegistrationStartStatus.SUCCESS
                    && registrationStatus_Phase2_status == BackendRegistrationStartStatus.NOT_DONE_YET
                    ) -> {
                DormakabaStatus.NotReady.Phase2RegistrationNotDone(
                    "Problem in completion of the registration (phase 2) to Backend. Status is: $registrationStatus_Phase2_status"
                )
            }
            (status == SDKStatus.STARTED
                    && registrationStatus_Phase1_status == BackendRegistrationStartStatus.SUCCESS
                    && registrationStatus_Phase2_status == BackendRegistrationStartStatus.FAILED
                    ) -> {
                DormakabaStatus.NotReady.Phase2RegistrationFailed(
                    "Problem in completion of the registration (phase 2) to Backend. Status is: $registrationStatus_Phase2_status"
                )
            }
            (status == SDKStatus.STARTED
                    && registrationStatus_Phase1_status == BackendRegistrationStartStatus.SUCCESS
                    && registrationStatus_Phase2_status == BackendRegistrationStartStatus.SUCCESS
                    && syncStatusStatus != SynchronizationStatus.COMPLETED
                    && syncStatusStatus != SynchronizationStatus.RUNNING
                    ) -> {
                // Covers NOT_STARTED and FAILED synchronization alike; RUNNING is kept apart by
                // the next branch.
                DormakabaStatus.NotReady.SynchronizationNotDone(
                    "Problem in Synchronization. Status is: $syncStatusStatus"
                )
            }
            (status == SDKStatus.STARTED
                    && registrationStatus_Phase1_status == BackendRegistrationStartStatus.SUCCESS
                    && registrationStatus_Phase2_status == BackendRegistrationStartStatus.SUCCESS
                    && (syncStatusStatus == SynchronizationStatus.RUNNING)
                    ) -> {
                DormakabaStatus.NotReady.SynchronizationRunning(
                    "Synchronization is running but has not completed yet. Status is: $syncStatusStatus"
                )

            }
            (status == SDKStatus.STARTED
                    && registrationStatus_Phase1_status == BackendRegistrationStartStatus.SUCCESS
                    && registrationStatus_Phase2_status == BackendRegistrationStartStatus.SUCCESS
                    && syncStatusStatus == SynchronizationStatus.COMPLETED
                    && keyStatus == KeyStatus.EMPTY) -> {
                DormakabaStatus.NotReady.KeyNotDeployed(
                    "Key has not been deployed yet. Status is: $keyStatus"
                )
            }
            (status == SDKStatus.STARTED
                    && registrationStatus_Phase1_status == BackendRegistrationStartStatus.SUCCESS
                    && registrationStatus_Phase2_status == BackendRegistrationStartStatus.SUCCESS
                    && syncStatusStatus == SynchronizationStatus.COMPLETED
                    && keyStatus == KeyStatus.KEY_DEPLOYED_IN_PROGRESS
                    ) -> {
                DormakabaStatus.NotReady.KeyDeployingINProgress(
                    "Key deploying is in progress. Status is: $keyStatus"
                )
            }

            (status == SDKStatus.STARTED
                    && registrationStatus_Phase1_status == BackendRegistrationStartStatus.SUCCESS
                    && registrationStatus_Phase2_status == BackendRegistrationStartStatus.SUCCESS
                    && syncStatusStatus == SynchronizationStatus.COMPLETED
                    && keyStatus == KeyStatus.KEY_NOT_FOUND) -> {
                DormakabaStatus.NotReady.KeyNotFound(
                    "Key Not found. Status is: $keyStatus"
                )
            }
            (status == SDKStatus.STARTED
                    && registrationStatus_Phase1_status == BackendRegistrationStartStatus.SUCCESS
                    && registrationStatus_Phase2_status == BackendRegistrationStartStatus.SUCCESS
                    && syncStatusStatus == SynchronizationStatus.COMPLETED
                    && keyStatus == KeyStatus.KEY_DEPLOYED) -> {
                // Reached only when every input is at its success value, and the message lists all
                // five values.
                DormakabaStatus.Ready(
                        "SDK_Status=$status, " +
                        "registrationStatus_Phase1_status=$registrationStatus_Phase1_status, " +
                        "registrationStatus_Phase2_status=$registrationStatus_Phase2_status, " +
                        "syncStatusStatus=$syncStatusStatus, " +
                        "keyStatus=$keyStatus"
                )
            }


            else -> {
                // Reached for combinations the branches above leave out, such as a completed sync
                // with KeyStatus.OTHER_STATUS, or phase 1 SUCCESS with phase 2 SUCCESS and sync
                // COMPLETED but key in a value not listed.
                DormakabaStatus.NotReady.NotDefinedStatus("THIS STATUS SHOULD NOT HAPPEN ANY TIME")
            }
        }


    }


    //:::::::::::::::::::STATE_SDKStarted_HELPERS:::::::::::::::::::

    fun pushStateSdkStatus(newStatus: SDKStatus) {
        // Logs before emitting, so the log line appears before any subscriber reacts to the new
        // value.
        Log.d(TAG, "SDK status newStatus=$newStatus")

        sDKStatusSubject.onNext(newStatus)
    }

    //::::::::::::::::::STATE_REGISTRATIONSTART_HELPERS::::::::::::::::::
    fun pushStatePhase1(newStatus: BackendRegistrationStartStatus) {
        // Feeds the phase 1 input of howWorldLooksLike; emitting a value equal to the current one
        // still notifies subscribers.
        Log.d(TAG, "registrationStatusPhase1 newStatus=$newStatus")
        registrationStatusPhase1Subject.onNext(newStatus)
    }

    /**
     * Feeds the phase 2 input, which howWorldLooksLike reads only once phase 1 is SUCCESS.
     */
    fun pushStatePhase2(newStatus: BackendRegistrationStartStatus) {
        Log.d(TAG, "registrationStatusPhase2 newStatus=$newStatus")
        registrationStatusPhase2Subject.onNext(newStatus)

    }


    //::::::::::::::::::STATE_SYNCH_HELPERS:::::::::::::::::::
    fun pushStateSynch(newStatus: SynchronizationStatus) {
        // Feeds the sync input; RUNNING and COMPLETED are the two values that let the state move
        // past SynchronizationNotDone.
        Log.d(TAG, "syncStatusSubject newStatus=$newStatus")

        syncStatusSubject.onNext(newStatus)

    }


    //::::::::::::::::::STATE_KEY_STATUS_HELPERS:::::::::::::::::::

    fun pushStateKeyStatus(
        newStatus: String? = null,
        keyStatusDirectValue: KeyStatus? = null
    ) {

        // A direct enum value wins over the string; the string is read only when
        // keyStatusDirectValue is null.
        if (keyStatusDirectValue != null) {
            Log.d(TAG, "keyStatusSubject newStatus=$keyStatusDirectValue")

            keyStatusSubject.onNext(keyStatusDirectValue)
        } else when (newStatus) {
            "deployed" -> {
                // Only the exact text "deployed" maps to KEY_DEPLOYED, the one key value that lets
                // howWorldLooksLike return Ready.
                Log.d(TAG, "keyStatus newStatus=${KeyStatus.KEY_DEPLOYED}")
                keyStatusSubject.onNext(KeyStatus.KEY_DEPLOYED)

            }
            "deploy_in_progress", "deploy in progress" -> {

                Log.d(TAG, "keyStatus newStatus=${KeyStatus.KEY_DEPLOYED_IN_PROGRESS}")
                keyStatusSubject.onNext(KeyStatus.KEY_DEPLOYED_IN_PROGRESS)


            }

            else -> {
                // Any other text, including a null newStatus, becomes OTHER_STATUS. KEY_NOT_FOUND
                // and EMPTY can therefore be set only through keyStatusDirectValue.
                Log.d(TAG, "No valid status")
                keyStatusSubject.onNext(KeyStatus.OTHER_STATUS)

            }
        }

    }

    //::::::::::::::::::STATE_KEY_ACTIVATION_STATUS_HELPERS:::::::::::::::::::
    fun pushStatekeyActivationStatus(newStatus: KeyActivationStatus) {
        // Key activation is not an input of howWorldLooksLike; it is reported only through its own
        // subject.
        Log.d(TAG, "keyActivationStatusSubject newStatus=$newStatus")

        keyActivationStatusSubject.onNext(newStatus)

    }


    //::::::::::::::::::STATE_LOCK_STATUS_HELPERS:::::::::::::::::::
    fun pushStateLockStatus(newStatus: LockStatus) {
        // Lock status is likewise kept outside the combined DormakabaStatus.
        Log.d(TAG, "lockStatus newStatus=$newStatus")

        lockStatusSubject.onNext(newStatus)
    }


    /**
     * Renders each byte as two uppercase hex digits with no separator; both null and empty input
     * give an empty string.
     */
    fun dataToByteString(data: ByteArray?): String {
        if (data == null) {
            return ""
        }
        val sb = StringBuilder()
        for (b in data) {
            // For a Byte, Formatter prints negatives as unsigned, so bytes 10 and -1 give "0A" and
            // "FF", and the whole array gives "0AFF".
            val hex = String.format("%02X", b)
            sb.append(hex)
        }
        return sb.toString()
    }


    /**
     * Only logs; a successful status produces no output, and nothing is thrown or emitted on
     * failure.
     */
    fun handleSdkErrors(status: LegicMobileSdkStatus) {
        if (!status.isSuccess) {
            val reason: LegicMobileSdkErrorReason = status.reason
            Log.d(
                TAG,
                "An action failed with the following error: " + status.error.name
            )
            // The reason type chooses which code is logged: sdkErrorCode for SDK errors, errorCode
            // for backend and HTTP errors.
            when (reason.reasonType) {
                LegicMobileSdkErrorReason.Type.SDK_ERROR -> {
                    Log.d(
                        TAG,
                        "SDK internal error:\nYou probably tried actions that are not allowed (unsupported interfaces, activation of non-deployed files, invalid data)."
                    )
                    Log.d(TAG, "SDK error code: " + reason.sdkErrorCode)
                }
                LegicMobileSdkErrorReason.Type.BACKEND_ERROR -> {
                    Log.d(
                        TAG,
                        "Backend error:\nThis is usually caused by invalid configuration data (invalid mobileAppId), incorrect requests (wrong state, not registered) or by problems on the backend system."
                    )
                    Log.d(
                        TAG,
                        "Back-end error code (LEGIC Connect): " + reason.errorCode
                    )
                }
                LegicMobileSdkErrorReason.Type.HTTP_ERROR -> {
                    Log.d(
                        TAG,
                        "HTTP error:\nThis could be caused by connection or authentication problems, please check your configuration and/or your network settings."
                    )
                    Log.d(TAG, "HTTP Error code: " + reason.errorCode)
                }
                else -> {
                    Log.d(TAG, "Unknown error reason: " + reason)
                }
            }
            // Logged for every failure, whatever the reason type, after the type-specific lines.
            Log.d(TAG, "Full error description:\n" + reason)
        }
    }

    /**
     * Delegates to the factory and may throw LegicMobileSdkException; open so that subclasses can
     * supply another manager.
     */
    @Throws(LegicMobileSdkException::class)
    open fun getSdkManager(context: Context?): LegicMobileSdkManager {
        return LegicMobileSdkManagerFactory.getInstance(context)
    }


    /**
     * trimIndent drops the literal's leading and trailing blank lines and common indentation, so
     * info "A", key "k" and metaDataInfo "v" give "A" followed by "k: v" on a new line.
     */
    fun addKeyInfoForDebug(info: String, key: String, metaDataInfo: String): String {
        return info + (
                """
                        
            ${key}: $metaDataInfo
            """
                ).trimIndent()

    }


    /**
     * Emits the whole SetupResponse once both its id and invitationId are present; a null id fails
     * the Single through requireNotNull.
     */
    fun getInvitationIdFromCreate(
        backendApi: BackendApiClient,
        guestConfig: DoorLockGuestConfig,
        store: BackendStoreInterface
    ): Single<SetupResponse> =
        backendApi.createSetup(guestConfig).debugLog(TAG, "setup/createSetup")
            .flatMap { response: SetupResponse ->

                val setupId = requireNotNull(response.id) { "Setup Id is null!" }
                // The setup id is stored before invitationId is checked, so a response lacking
                // only the invitation still leaves its setupId in the store.
                store.setupId = setupId

                // Throwing inside flatMap makes the Single end with this error instead of
                // emitting.
                if (response.invitationId == null)
                    throw BackendApiClient.MissingInvitationId(response.toString())
                else
                    Single.just(response)
            }



    /**
     * Emits a credential id, either for the key already stored or for a newly created key.
     */
    fun getCredentialId(
        backendApi: BackendApiClient,
        guestConfig: DoorLockGuestConfig,
        store: BackendStoreInterface
    ): Single<String> {

        // When a keyId is already stored, that key's credential id is read from the backend.
        if (store.keyId != null)
            // Waits for the stored key to have a credential id; if the mapped credentialId is
            // still null, the !! throws and the Single fails.
            return backendApi.retryGetKeyUntilCredentialId(store.keyId.toString()).map { it.credentialId!! }

        else return backendApi.createKey(guestConfig)
            .debugLog(TAG, "getting CredentialId ....")
            .flatMap { response: KeyResponse ->

                Log.d(TAG, "response=${response}")

                // Both ids must be present; otherwise the Single fails and the store is left
                // unchanged.
                if (response.id == null || response.credentialId == null) {
                    throw IllegalStateException("Response id Or CredentialId Id is null!")
                }
                // Storing the key id means the next call takes the stored-key branch instead of
                // creating another key.
                store.keyId = response.id
                Single.just(response.credentialId)
            }

    }


    /**
     * Returns nothing and reads the manager only when it has been assigned;
     * LegicMobileSdkException from the SDK calls is caught here.
     */
    fun about() {
        try {
            (if (::mManager.isInitialized) mManager else null)?.let { mManager ->

                "".append("----------------------------------")
                "".append("\nSDK version: ")
                "".append(mManager.version)
                "".append("\n----------------------------------")
                "".append("\nregistered:  ")
                "".append(mManager.isRegisteredToBackend())
                "".append("\nBLE Role:    ")
                "".append(mManager.currentBleRole)
                "".append("\nBLE Supported: ")
                "".append(mManager.isRfInterfaceSupported(RfInterface.BLE))
                "".append("\nBLE Enabled:  ")
                "".append(mManager.isRfInterfaceHardwareEnabled(RfInterface.BLE))
                "".append("\nBLE Active:   ")
                "".append(mManager.isRfInterfaceActive(RfInterface.BLE))
                "".append("\nDevice Id:   ")
                "".append(mManager.isRfInterfaceActive(RfInterface.BLE))
                "".append("\n----------------------------------\n")

            } ?: Log.d(TAG, "mManager is Null!")


        } catch (e: LegicMobileSdkException) {
            "".append("Exception during SDK call: ")
            "".append(e.localizedMessage)
        }


        Log.d(TAG, "")

    }

    //::::::::::::::::::OBSERVABLE:::::::::::::::::::

    /** The state the subjects' current values give. */
    fun DormakabaStatus.States.getCurrentState() = howWorldLooksLike(
        sDKStatusSubject.value!!, registrationStatusPhase1Subject.value!!, registrationStatusPhase2Subject.value!!,
        syncStatusSubject.value!!, keyStatusSubject.value!!
    )

    /**
     * Sealed, so a when over DormakabaStatus can cover its subclasses without an else.
     */
    sealed class DormakabaStatus {
        // Named companion that lets getCurrentState be called as DormakabaStatus.getCurrentState()
        // inside DormakabaUtils.
        companion object States

        // The simple class name, for example "KeyNotFound" or "Ready".
        internal val name get() = this::class.java.simpleName

        // The only success result; howWorldLooksLike fills message with all five input values.
        data class Ready(val message: String? = null) :
            DormakabaStatus()

        // The nested classes extend DormakabaStatus directly, not NotReady, so an is NotReady
        // check does not match them; howWorldLooksLike never builds NotReady itself.
        data class NotReady(val reason: String) : DormakabaStatus() {

            /**
             * Returned by the else branch of howWorldLooksLike.
             */
            data class NotDefinedStatus(val reason: String? = null) :
                DormakabaStatus()

            data class SdkNotStarted(val reason: String? = null) :
                DormakabaStatus()

            data class Phase1RegistrationNotDone(val reason: String? = null) :
                DormakabaStatus()

            data class Phase1RegistrationFailed(val reason: String? = null) :
                DormakabaStatus()

            data class Phase2RegistrationNotDone(val reason: String? = null) :
                DormakabaStatus()

            data class Phase2RegistrationFailed(val reason: String? = null) :
                DormakabaStatus()

            data class SynchronizationRunning(val reason: String? = null) :
                DormakabaStatus()

            data class SynchronizationNotDone(val reason: String? = null) :
                DormakabaStatus()

            data class KeyDeployingINProgress(val reason: String? = null) :
                DormakabaStatus()

            data class KeyNotFound(val reason: String? = null) :
                DormakabaStatus()

            data class KeyNotDeployed(val reason: String? = null) :
                DormakabaStatus()

        }
    }

    /**
     * Each constant carries a display string in value.
     */
    enum class LockStatus(val value: String) {
        UNKNOWN("Unknown"),
        BLUETOOTH_NOT_FOUND("Bluetooth_Not_Found"),
        BLUETOOTH_NOT_ENABLED("Bluetooth_Not_Enabled"),
        READY("Ready"),
        UNLOCKED("Unlocked"),
        REJECTED("Rejected"),
    }


    /**
     * Shared by both registration phases, each of which has its own subject.
     */
    enum class BackendRegistrationStartStatus {
        NOT_DONE_YET,
        SUCCESS,
        FAILED,
    }

    /**
     * Only KEY_DEPLOYED counts as ready in howWorldLooksLike; EMPTY is the starting value.
     */
    enum class KeyStatus(val value: String) {
        KEY_NOT_FOUND("duplicate_key"),
        KEY_DEPLOYED_IN_PROGRESS("key_deploy_in_progress"),
        KEY_DEPLOYED("key_deployed"),
        EMPTY(""),
        OTHER_STATUS("Other Status"),
    }

    /**
     * Starts as DEACTIVATED on its subject.
     */
    enum class KeyActivationStatus {
        ACTIVATED,
        DEACTIVATED,
        FAILED,
        NOT_APPLICABLE,
    }


    /**
     * RUNNING and COMPLETED are the states that move howWorldLooksLike past
     * SynchronizationNotDone.
     */
    enum class SynchronizationStatus {
        NOT_STARTED,
        RUNNING,
        COMPLETED,
        FAILED,
    }

    /**
     * Has only two values, so every branch of howWorldLooksLike after the first applies only when
     * the SDK is STARTED.
     */
    enum class SDKStatus {
        STARTED,
        NOT_STARTED,
    }

    /**
     * TAG is shared by every log call in this class.
     */
    companion object {
        private const val TAG = "doorlock_debug"
    }


}
