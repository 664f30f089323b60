// Stand-in for the LEGIC mobile SDK (a vendor's, not to be had here): the event listeners the app implements.
package com.legic.mobile.sdk.api.listener

import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.RfInterface
import com.legic.mobile.sdk.api.types.RfInterfaceState

interface LegicMobileSdkSynchronizeEventListener {
    fun backendSynchronizeStartEvent()
    fun backendSynchronizeDoneEvent(status: LegicMobileSdkStatus?)
}

interface LegicMobileSdkRegistrationEventListener {
    fun backendRegistrationStartDoneEvent(status: LegicMobileSdkStatus?)
    fun backendRegistrationFinishedDoneEvent(status: LegicMobileSdkStatus?)
    fun backendUnregisterDoneEvent(status: LegicMobileSdkStatus?)
}

interface LegicReaderEventListener {
    fun readerReadFileEvent(file: LegicNeonFile?, rfInterface: RfInterface?)
    fun readerWriteFileEvent(file: LegicNeonFile?, rfInterface: RfInterface?)
    fun readerLcMessageEvent(data: ByteArray?, lcMessageMode: LcMessageMode?, rfInterface: RfInterface?)
    fun readerLcMessagePollingEvent(lcMessageMode: LcMessageMode?, rfInterface: RfInterface?)
    fun readerConnectEvent(identifier: Long, mode: LegicMobileSdkFileAddressingMode?, readerType: Int, rfInterface: RfInterface?)
}

interface LegicNeonFileEventListener {
    fun backendRequestAddFileDoneEvent(legicSdkStatus: LegicMobileSdkStatus?)
    fun backendRequestRemoveFileDoneEvent(status: LegicMobileSdkStatus?)
    fun backendFileChangedEvent(file: LegicNeonFile?)
}

interface LegicMobileSdkPasswordEventListener {
    fun readerPasswordRequestEvent(data: ByteArray?, rfInterface: RfInterface?)
}

interface LegicMobileSdkEventListener {
    fun sdkActivatedEvent(identifier: Long, mode: LegicMobileSdkFileAddressingMode?, rfInterface: RfInterface?)
    fun sdkDeactivatedEvent(identifier: Long, mode: LegicMobileSdkFileAddressingMode?, rfInterface: RfInterface?)
    fun sdkRfInterfaceChangeEvent(rfInterface: RfInterface?, state: RfInterfaceState?)
}
