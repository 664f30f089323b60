/*
 * Wraps the Mobile Keys SDK so that its callback-based transactions become RxJava Completables and
 * Singles, and drives reader scanning for opening locks. The SDK singleton is set up lazily from a
 * tap-based scan configuration the first time mobileKeys is read, and application startup runs
 * when the wrapper is constructed. Key status is computed on demand and published through a
 * BehaviorSubject; computing it also pushes the lock service codes from key labels into the reader
 * controller. Scanning is a cold Single that registers a listener, turns Bluetooth on if needed,
 * and undoes its setup when it ends or is disposed.
 */
package com.zalletra.doorlock.assaabloy

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.IntentFilter
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import com.cantrowitz.rxbroadcast.RxBroadcast
import com.carlosefonseca.common.extensions.logCompleted
import com.carlosefonseca.common.extensions.logError
import com.carlosefonseca.common.extensions.logSubscribe
import com.carlosefonseca.common.extensions.subscribeErrors
import com.carlosefonseca.common.utils.CodeUtils
import com.carlosefonseca.common.utils.Log
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate
import io.reactivex.internal.functions.Functions
import io.reactivex.subjects.BehaviorSubject

class AssaAbloySDKWrapper(private val context: Context) {

    /**
     * Initial lock service code for the scan configuration; checkMobileKeyStatusInternal later
     * replaces the controller's codes with ones parsed from key labels.
     */
    private var lockServiceCode = 1

    /**
     * Only evaluated when mobileKeysFactory initializes the SDK, with a single tap trigger.
     */
    private val scanConfiguration: ScanConfiguration by lazy {
        ScanConfiguration.Builder(arrayOf<OpeningTrigger>(TapOpeningTrigger(context)), lockServiceCode)
                .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
                .setRssiSensitivity(RssiSensitivity.HIGH)
                .build()
    }

    private val apiConfiguration: ApiConfiguration by lazy {
        ApiConfiguration.Builder()
                .setApplicationId(context.packageName)
                .setApplicationDescription(context.packageName)
                .build()
    }

    /**
     * The SDK instance is process-wide, so only the first initializer's configuration is applied;
     * later instances find isInitialized true and reuse it.
     */
    private val mobileKeysFactory: MobileKeysApi by lazy {
        MobileKeysApi.getInstance()
                .apply {
                    if (isInitialized.not())
                        initialize(context,
                                apiConfiguration,
                                scanConfiguration)
                }
    }

    /**
     * First read forces mobileKeysFactory, and so SDK initialization.
     */
    val mobileKeys: MobileKeys by lazy { mobileKeysFactory.mobileKeys }

    /**
     * Attached to the root opening trigger only between startScanning and stopScanning; it logs
     * each value it reports.
     */
    private val closestLockTrigger = ClosestLockTrigger { Log.r(TAG, "$it") }
    /**
     * Holds the last status from checkMobileKeyStatus, so new subscribers get the latest value at
     * once.
     */
    val keyStatus = BehaviorSubject.create<KeyStatus>()

    /**
     * Read from the singleton directly, so its first access does not by itself run initialize.
     */
    private val connectionController: ReaderConnectionController by lazy {
        MobileKeysApi.getInstance().readerConnectionController
    }

    private val bluetoothAdapter: BluetoothAdapter by lazy { BluetoothAdapter.getDefaultAdapter() }

    companion object {
        internal val TAG = AssaAbloySDKWrapper::class.java.simpleName

        /**
         * Shared by every instance in the process.
         */
        var hasBeenInitialized = false
    }

    /**
     * If startup already succeeded, returns the current setup flag without another transaction;
     * otherwise runs startup and reads the flag after it completes.
     */
    private fun initialize(): Single<Boolean> =
            if (hasBeenInitialized) Single.just(mobileKeys.isEndpointSetupComplete)
            else runAndReturnEndpointSetup {
                mobileKeys.applicationStartup(this)
            }
                    // The flag is set only once the startup transaction completes, so a failed
                    // startup is tried again by the next instance.
                    .doOnSuccess { hasBeenInitialized = true }

    /**
     * Nothing runs until subscription; each subscription starts a new SDK transaction with a fresh
     * callback bound to that subscriber.
     */
    private inline fun completableCallback(crossinline f: MobileKeysCallback.() -> Unit): Completable =
            Completable.create {
                val callback = MobileKeysCallbackCompletable(it)
                callback.f()
            }

    /**
     * fromCallable defers reading the flag until the transaction has completed.
     */
    private inline fun runAndReturnEndpointSetup(crossinline f: MobileKeysCallback.() -> Unit): Single<Boolean> =
            completableCallback(f).andThen(Single.fromCallable { mobileKeys.isEndpointSetupComplete })

    /**
     * tryOnError drops a failure that arrives after the subscriber has disposed, instead of
     * raising it globally.
     */
    class MobileKeysCallbackCompletable(val emitter: CompletableEmitter) : MobileKeysCallback {
        override fun handleMobileKeysTransactionCompleted() {
            emitter.onComplete()
        }

        override fun handleMobileKeysTransactionFailed(error: MobileKeysException) {
            emitter.tryOnError(error)
        }
    }

    enum class KeyStatus { NONE, TOO_SOON, READY, TOO_LATE }

    /**
     * Emits true or fails, never false: a false update result and any status other than READY both
     * become errors.
     */
    fun updateEndpointAndCheckIfReady(): Single<Boolean> =
            endpointUpdate().flatMap {
                if (it) isMobileKeyReady()
                else Single.error(Exception("Endpoint update failed."))
            }

    /**
     * Runs synchronously and has a side effect: it may reset the controller's lock service codes.
     * The `!!` holds because the value was just pushed.
     */
    fun checkMobileKeyStatus(): KeyStatus {
        keyStatus.onNext(checkMobileKeyStatusInternal().also { Log.r(TAG, "checkMobileKeyStatus: $it") })
        return keyStatus.value!!
    }

    /**
     * The status is checked when this method is called, not when the returned Single is
     * subscribed.
     */
    fun isMobileKeyReady(): Single<Boolean> = checkMobileKeyStatus().let {
        when (it) {
            AssaAbloySDKWrapper.KeyStatus.READY -> Single.just(true)
            else -> Single.error(Exception("mobileKeyStatus is $it"))
        }
    }

    /**
     * A listing failure counts as no keys; a MobileKeysException from a later step also falls
     * through to NONE.
     */
    private fun checkMobileKeyStatusInternal(): KeyStatus {
        try {
            val mobileKeys = try {
                this.mobileKeys.listMobileKeys()
            } catch (e: Exception) {
                Log.w(TAG, "List keys failed. Considering NO KEYS - $e")
                listOf()
            }

            // READY needs only one listed key, even if no label yields a code and the code list
            // set below is empty.
            if (mobileKeys.isEmpty()) return KeyStatus.NONE
            else {
                // extract the LockServiceCodes from the MobileKey Labels
                val codes = mobileKeys.mapNotNull { it.label.substring(it.label.lastIndexOf("|") + 1).toIntOrNull() }
                // Each key label is expected to end in "|<number>". The text after the last "|"
                // becomes a lock service code, so "Room 12|3" gives 3. A label with no "|" is
                // parsed whole. A key whose tail is not a number gives no code.
                connectionController.scanConfiguration.setLockServiceCodes(*codes.toTypedArray())
                return KeyStatus.READY
            }
        } catch (e: MobileKeysException) {
            Log.w(TAG, "checkMobileKeyStatus Error", e)
        }

        return KeyStatus.NONE
    }

    /**
     * The trigger is attached before scanning starts so it takes part from the first reading.
     */
    private fun startScanning() {
        connectionController.scanConfiguration.rootOpeningTrigger.add(closestLockTrigger)
        Log.r(TAG, "START SCANNING")
        connectionController.startScanning()
    }

    /**
     * Reverses startScanning and releases the receiver that scan registered.
     */
    private fun stopScanning(callback: ReaderConnectionCallback) {
        Log.r(TAG, "STOP SCANNING")
        connectionController.stopScanning()
        connectionController.scanConfiguration.rootOpeningTrigger.remove(closestLockTrigger)
        callback.unregisterReceiver()
    }

    /**
     * Kotlin runs initializers in order, so the properties above exist before startup begins here.
     */
    init {
        initialize().subscribeErrors(TAG, "Init")
    }

    enum class LockStatus {
        Unlocked, Rejected
    }

    /**
     * Each subscription runs this body again; a throw inside create reaches the subscriber as an
     * error, not the caller.
     */
    val scan: Single<LockStatus> = Single.create scan@{ emitter ->
        if (connectionController.isScanning) connectionController.stopScanning()
        if (connectionController.isScanning) throw IllegalArgumentException("Is already scanning!")
        if (!mobileKeys.isEndpointSetupComplete) throw IllegalArgumentException("Endpoint is not setup!")

        Log.r(TAG, "endpointInfo: ${mobileKeys.endpointInfo}")

        val readerConnectionCallback = ReaderConnectionCallback(context);
        readerConnectionCallback.registerReceiver(ScanListener(emitter, this@AssaAbloySDKWrapper));

        // Stays null when Bluetooth is already on or cannot be enabled.
        var disposable: Disposable? = null

        // Set before scanning starts, so cleanup also runs after an error raised below, as well as
        // on success or disposal.
        emitter.setCancellable {
            stopScanning(readerConnectionCallback)
            disposable?.dispose()
        }

        if (bluetoothAdapter.isEnabled) startScanning()
        else {
            // enable() returning false means the request could not be started, and the scan fails.
            if (!bluetoothAdapter.enable()) emitter.tryOnError(Exception("Failed to enable Bluetooth!"))
            else {
                // takeUntil passes the STATE_ON event on and then completes, so scanning starts
                // once and the broadcast listener stops.
                disposable = RxBroadcast.fromBroadcast(context, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
                        .map { it.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) }
                        .takeUntil(Predicate { it == BluetoothAdapter.STATE_ON }) // Stop listening after BT is ON.
                        .doOnNext {
                            // STATE_OFF, STATE_TURNING_OFF or a missing extra (-1) fails the scan.
                            when (it) {
                                BluetoothAdapter.STATE_TURNING_ON -> CodeUtils.toast("Turning bluetooth on...")
                                BluetoothAdapter.STATE_ON -> startScanning()
                                else -> emitter.tryOnError(Exception("Bluetooth is not ON"))
                            }
                        }
                        .logSubscribe(TAG, "Listening for Bluetooth")
                        .subscribe(Functions.emptyConsumer(),
                                logError(TAG, "Listening for Bluetooth"),
                                logCompleted(TAG, "Listening for Bluetooth"))
            }
        }
    }

    /**
     * Emits whether setup is complete after the invitation transaction succeeds.
     */
    fun endpointSetup(invitationId: String) =
            Completable.create {
                val callback = MobileKeysCallbackCompletable(it)
                mobileKeys.endpointSetup(callback, invitationId)
            }.andThen(Single.fromCallable { mobileKeys.isEndpointSetupComplete })

    /**
     * Emits the setup flag after updating; updateEndpointAndCheckIfReady treats false as failure.
     */
    fun endpointUpdate() =
            Completable.create {
                val callback = MobileKeysCallbackCompletable(it)
                mobileKeys.endpointUpdate(callback)
            }.andThen(Single.fromCallable { mobileKeys.isEndpointSetupComplete })

    /**
     * Completes on the SDK's completion callback without reading any flag.
     */
    fun unregisterEndpoint(): Completable {
        return Completable.create {
            val callback = MobileKeysCallbackCompletable(it)
            mobileKeys.unregisterEndpoint(callback)
        }
    }
}
