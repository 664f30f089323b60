// Stand-in for the LEGIC mobile SDK (a vendor's, not to be had here): one manager per process, keeping its start,
// registration, interfaces and files. Tests play the LEGIC backend and the lock through its "Test side" members.
package com.legic.mobile.sdk.api

import android.content.Context
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.listener.*
import com.legic.mobile.sdk.api.types.*

object LegicMobileSdkManagerFactory {
    /** The process's manager; tests may put a fresh one in place. */
    var standIn = StandInLegicSdk()

    @JvmStatic fun getInstance(context: Context?): LegicMobileSdkManager = standIn
}

class StandInLegicSdk : LegicMobileSdkManager {
    private var started = false
    private var registered = false
    private var lcProject = false
    private val active = mutableSetOf<RfInterface>()
    private val listeners = mutableSetOf<Any>()
    /** What the app asked for: the registration id and the token it registered with. */
    var registrationId: String? = null
    var token: String? = null
    /** Files the backend deployed. */
    val files = mutableListOf<LegicNeonFile>()

    private inline fun <reified L> each(f: (L) -> Unit) = listeners.filterIsInstance<L>().forEach(f)

    // Test side: the LEGIC backend answers each step, and the lock sends its messages.
    fun reportRegistrationStart(ok: Boolean) = each<LegicMobileSdkRegistrationEventListener> { it.backendRegistrationStartDoneEvent(status(ok)) }

    fun reportRegistrationFinished(ok: Boolean) {
        registered = ok && token != null
        each<LegicMobileSdkRegistrationEventListener> { it.backendRegistrationFinishedDoneEvent(status(registered)) }
    }

    fun reportSynchronize(ok: Boolean) {
        each<LegicMobileSdkSynchronizeEventListener> { it.backendSynchronizeStartEvent() }
        each<LegicMobileSdkSynchronizeEventListener> { it.backendSynchronizeDoneEvent(status(ok && registered)) }
    }

    fun deployFile(id: ByteArray, state: LegicNeonFileState = LegicNeonFileState.DEPLOYED) {
        files += LegicNeonFile(id, state)
        each<LegicNeonFileEventListener> { it.backendFileChangedEvent(files.last()) }
    }

    fun lockMessage(data: ByteArray) = each<LegicReaderEventListener> { it.readerLcMessageEvent(data, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE) }

    private fun status(ok: Boolean) = LegicMobileSdkStatus(ok)

    override fun isStarted() = started
    override fun start(mobileAppId: Long, techUser: String?, techPassword: String?, serverUrl: String?) {
        if (mobileAppId <= 0) throw LegicMobileSdkException("Invalid mobile app id")
        started = true
    }
    override fun isRegisteredToBackend() = registered
    override fun getVersion() = "stand-in"
    override fun getCurrentBleRole() = "central"
    override fun isRfInterfaceSupported(rf: RfInterface?) = true
    override fun isRfInterfaceHardwareEnabled(rf: RfInterface?) = true
    override fun isRfInterfaceActive(rf: RfInterface?) = rf in active
    override fun activateRfInterface(rf: RfInterface) { active += rf }
    override fun getLcProjectAddressingMode() = lcProject
    override fun setLcProjectAddressingMode(on: Boolean) { lcProject = on }
    override fun initiateRegistration(deviceId: String?, rfs: MutableList<RfInterface>?, method: LcConfirmationMethod?, phone: String?, push: LegicMobileSdkPushType?) {
        check(started) { "SDK not started" }
        registrationId = deviceId
    }
    override fun register(token: String?) { this.token = token }
    override fun unregister() {
        registered = false
        files.clear()
        each<LegicMobileSdkRegistrationEventListener> { it.backendUnregisterDoneEvent(status(true)) }
    }
    override fun synchronizeWithBackend() {}
    override fun getAllFiles() = files.toList()
    override fun getAllFilesWithState(state: LegicNeonFileState?) = files.filter { it.fileState == state }
    override fun activateFile(file: LegicNeonFile) { file.isActivated = true }
    override fun deactivateFile(file: LegicNeonFile) { file.isActivated = false }
    override fun setDefault(file: LegicNeonFile, mode: LegicNeonFileDefaultMode?, on: Boolean) {}
    override fun sendLcMessage(data: ByteArray?, mode: LcMessageMode?, rf: RfInterface?) {}
    override fun registerForSynchronizeEvents(l: LegicMobileSdkSynchronizeEventListener) { listeners += l }
    override fun registerForRegistrationEvents(l: LegicMobileSdkRegistrationEventListener) { listeners += l }
    override fun registerForReaderEvents(l: LegicReaderEventListener) { listeners += l }
    override fun registerForFileEvents(l: LegicNeonFileEventListener) { listeners += l }
    override fun registerForPasswordEvents(l: LegicMobileSdkPasswordEventListener) { listeners += l }
    override fun registerForSdkEvents(l: LegicMobileSdkEventListener) { listeners += l }
}
