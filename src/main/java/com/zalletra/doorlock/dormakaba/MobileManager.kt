/*
 * Wraps the LEGIC SDK manager for a context. Every manager call is delegated to the factory's
 * instance, and the owner is registered for SDK events at construction.
 */
package com.zalletra.doorlock.dormakaba

import android.content.Context
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.LegicMobileSdkManagerFactory
import com.legic.mobile.sdk.api.listener.LegicMobileSdkEventListener

/** The LEGIC SDK's manager, telling [owner] and each callback set on it of the SDK's events. */
class MobileManager(context: Context?, owner: LegicMobileSdkEventListener) :
    LegicMobileSdkManager by LegicMobileSdkManagerFactory.getInstance(context) {

    init {
        registerForSdkEvents(owner)
    }

    /**
     * Registers one more listener through the same SDK call that was used for the owner.
     */
    fun setManagerCallback(callback: LegicMobileSdkEventListener) = registerForSdkEvents(callback)
}
