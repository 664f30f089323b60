// Stand-in for the Assa Abloy mobile keys SDK (a vendor's, not to be had here): the members the app calls, with an
// endpoint and keys of its own. Tests issue keys to the endpoint and bring readers in range of the phone.
package com.assaabloy.mobilekeys.api

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

class MobileKeysException(msg: String) : Exception(msg)

interface MobileKeysCallback {
    fun handleMobileKeysTransactionCompleted()
    fun handleMobileKeysTransactionFailed(error: MobileKeysException)
}

class ApiConfiguration private constructor(val applicationId: String?, val applicationDescription: String?) {
    class Builder {
        private var id: String? = null
        private var description: String? = null
        fun setApplicationId(v: String) = apply { id = v }
        fun setApplicationDescription(v: String) = apply { description = v }
        fun build() = ApiConfiguration(id, description)
    }
}

/** A key on the phone, named by the system that issued it. */
class MobileKey(val label: String)

/** The phone's endpoint: set up with an invitation code, then updated to receive the keys issued to it. */
class MobileKeys internal constructor() {
    var isEndpointSetupComplete = false
        private set
    /** Test side: the labels of the keys the issuing system holds for this endpoint. */
    val issued = mutableListOf<String>()
    private var keys = listOf<MobileKey>()
    val endpointInfo get() = "Endpoint(setup=$isEndpointSetupComplete, keys=${keys.size})"

    /** Test side: the error that application startups fail with (no network, say); null lets them complete. */
    var startupError: MobileKeysException? = null
    /** How many application startups have completed. */
    var startups = 0
        private set

    fun applicationStartup(cb: MobileKeysCallback) =
        startupError?.let(cb::handleMobileKeysTransactionFailed) ?: run { startups++; cb.handleMobileKeysTransactionCompleted() }

    fun endpointSetup(cb: MobileKeysCallback, invitationCode: String) =
        if (invitationCode.isBlank()) cb.handleMobileKeysTransactionFailed(MobileKeysException("Invalid invitation code"))
        else { isEndpointSetupComplete = true; cb.handleMobileKeysTransactionCompleted() }

    fun endpointUpdate(cb: MobileKeysCallback) =
        if (!isEndpointSetupComplete) cb.handleMobileKeysTransactionFailed(MobileKeysException("Endpoint is not set up"))
        else { keys = issued.map(::MobileKey); cb.handleMobileKeysTransactionCompleted() }

    fun unregisterEndpoint(cb: MobileKeysCallback) {
        isEndpointSetupComplete = false
        keys = listOf()
        cb.handleMobileKeysTransactionCompleted()
    }

    fun listMobileKeys(): List<MobileKey> = if (isEndpointSetupComplete) keys else throw MobileKeysException("Endpoint is not set up")
}

class MobileKeysApi private constructor() {
    var isInitialized = false
        private set
    val mobileKeys = MobileKeys()
    lateinit var readerConnectionController: ReaderConnectionController
        private set

    fun initialize(context: Context, apiConfiguration: ApiConfiguration, scanConfiguration: ScanConfiguration) {
        readerConnectionController = ReaderConnectionController(scanConfiguration)
        isInitialized = true
    }

    companion object {
        private val instance = MobileKeysApi()
        @JvmStatic fun getInstance() = instance
    }
}

class ReaderConnectionController internal constructor(val scanConfiguration: ScanConfiguration) {
    var isScanning = false
        private set

    fun startScanning() { isScanning = true }

    fun stopScanning() { isScanning = false }

    /**
     * Test side: [readers] come in range while scanning. The first opening trigger that picks one opens it, and that
     * lock opens when the phone's lock service codes hold its own, else rejects.
     */
    fun readersInRange(vararg readers: Reader) {
        if (!isScanning) return
        val reader = scanConfiguration.rootOpeningTrigger.firstNotNullOfOrNull { it.pick(readers.asList()) } ?: return
        ReaderConnectionCallback.closed(reader, reader.lockServiceCode in scanConfiguration.lockServiceCodes)
    }
}
