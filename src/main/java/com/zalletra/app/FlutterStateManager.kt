/*
 * Writes whether the Flutter side holds guest data to AppStorage under "flutterDataState",
 * replacing the previous value.
 */
package com.zalletra.app

import com.carlosefonseca.common.CFApp
import com.zalletra.common.objects.AppStorage

/** Remembers whether the Flutter side holds the guest's data. */
object FlutterStateManager {
    fun storeFlutterDataStateInCache(hasData: Boolean) = AppStorage.getInstance(CFApp.storedContext).set("flutterDataState", hasData)
}
