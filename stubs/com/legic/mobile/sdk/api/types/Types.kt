// Stand-in for the LEGIC mobile SDK (a vendor's, not to be had here): the types the app uses.
package com.legic.mobile.sdk.api.types

enum class RfInterface { BLE }

enum class RfInterfaceState { ACTIVE, INACTIVE }

enum class LcMessageMode { ENCRYPTED_MACED_FILE_KEYS }

enum class LegicMobileSdkFileAddressingMode { LC_PROJECT }

enum class LegicMobileSdkPushType { GCM }

enum class LcConfirmationMethod { NONE }

enum class LegicNeonFileDefaultMode { LC_PROJECT_DEFAULT }

/** A file's state; its text is the lower-case name, e.g. "deployed". */
enum class LegicNeonFileState {
    DEPLOYED, DEPLOY_IN_PROGRESS;

    override fun toString() = name.lowercase()
}

class LegicNeonFileMetaValue(val stringValue: String)

/** A file (a key) on the phone, as the backend deployed it. */
class LegicNeonFile(val fileId: ByteArray, var fileState: LegicNeonFileState, val metaData: Map<String, LegicNeonFileMetaValue> = mapOf()) {
    var isActivated = false
}

class LegicMobileSdkErrorReason(val reasonType: Type, val errorCode: Int = 0, val sdkErrorCode: Int = 0) {
    enum class Type { SDK_ERROR, BACKEND_ERROR, HTTP_ERROR }

    override fun toString() = "$reasonType($errorCode/$sdkErrorCode)"
}

/** The outcome of an SDK or backend step; a failure has an [error] and a [reason]. */
class LegicMobileSdkStatus(val isSuccess: Boolean, val reason: LegicMobileSdkErrorReason = LegicMobileSdkErrorReason(LegicMobileSdkErrorReason.Type.BACKEND_ERROR)) {
    enum class Error { OK, FAILED }

    val error get() = if (isSuccess) Error.OK else Error.FAILED
}
