/*
 * Holds one SIP phone object and the PBX address, password and extension it registers with.
 * setVoipData stores those three values and initPhone hands them to the phone, so setVoipData must
 * come first or registration runs with nulls. The outcome arrives on the phone's registration
 * listener, and isAccountRegistered reads the phone's own state. The do-not-disturb codes, the
 * reception extension and the WiFi check are fixed values for callers.
 */
package com.zalletra.voip

import android.content.Context
import android.net.ConnectivityManager
import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.utils.Log
import org.abtollc.sdk.AbtoPhone

/** The SIP phone and the guest's extension on the hotel's PBX, which it registers. */
class VoipManager {
    private val phone = AbtoPhone()
    private var pbx: String? = null
    private var password: String? = null
    private var extension: String? = null

    val isAccountRegistered get() = phone.isRegistered

    /** The PBX is reached on the hotel's WiFi. */
    val isConnectedToRequiredNetwork: Boolean
        get() = (CFApp.storedContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true
    val requiredWiFiString = "WiFi"

    /** Feature codes the PBX takes to switch do-not-disturb on and off. */
    val doNotDisturbEnable = "*78"
    val doNotDisturbDisable = "*79"

    fun getAbtoPhone() = phone

    fun setVoipData(pbx: String?, password: String?, extension: String?) {
        this.pbx = pbx
        this.password = password
        this.extension = extension
    }

    /**
     * False for a null, empty or whitespace-only extension.
     */
    fun hasExtension() = !extension.isNullOrBlank()

    fun getReceptionExtension() = "9"

    /** Registers the extension with the PBX; the phone's registration listener gets the answer. */
    fun initPhone() {
        Log.d(TAG, "Registering $extension at $pbx")
        phone.register(pbx, extension, password)
    }

    companion object {
        private val TAG = VoipManager::class.java.simpleName
    }
}
