/*
 * Connects door-lock code to whichever screen can open a JWM lock. Lock code reads the shared
 * current holder and fails when it is null, so a screen must be stored there before a door opens.
 */
package com.zalletra.doorlock.integration.jwm

import io.reactivex.Single

/** Opens a JWM door with the key data (dates as "yyyy-MM-dd HH:mm:ss"): true when it opened. */
interface JWMOpenDoorCallbackInterface {
    fun openDoor(keyData: String, shortKeyData: String, bluetoothName: String, checkinDate: String, checkoutDate: String): Single<Boolean>

    companion object {
        /** The open-door screen now showing, through which JWM doors open. */
        var current: JWMOpenDoorCallbackInterface? = null
    }
}
