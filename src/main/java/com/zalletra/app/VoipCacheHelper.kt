/*
 * Keeps the PBX account in AppStorage under three keys: EntityConfig.load writes them on each
 * successful load, and retrieveFromCache reads them back.
 */
package com.zalletra.app

import com.carlosefonseca.common.CFApp
import com.zalletra.api.VoiceConfigurationDTO
import com.zalletra.common.objects.AppStorage

/** The guest's PBX address, password and extension, as cached in the app's storage. */
object VoipCacheHelper {
    data class VoipData(val ipPBX: String?, val password: String?, val extension: String?)

    /**
     * Reads the same three keys that storeInCache writes. For an entity without an account,
     * storeInCache writes null to each one.
     */
    fun retrieveFromCache(): VoipData = AppStorage.getInstance(CFApp.storedContext).run {
        VoipData(get("voip_pbx") as String?, get("voip_password") as String?, get("voip_extension") as String?)
    }

    /** Caches the PBX account of the entity's [config]; an entity without one clears it. */
    fun storeInCache(config: VoiceConfigurationDTO?) = AppStorage.getInstance(CFApp.storedContext).run {
        set("voip_pbx", config?.ipPBX)
        set("voip_password", config?.password)
        set("voip_extension", config?.extension)
    }
}
