/*
 * Stores the chosen id as an Int in AppStorage under one key, widens it to Long when read and
 * falls back to the build's APPID when nothing is stored. appId reads through CFApp's stored
 * context, so the Application must already exist. Changing the id opens the splash screen in a
 * new, cleared task and finishes the current activity.
 */
package com.zalletra

import android.app.Activity
import android.content.Intent
import com.carlosefonseca.common.CFApp
import com.zalletra.app.SplashScreen
import com.zalletra.common.objects.AppStorage

/** The app chosen among the entities' apps; the build's own app until one is chosen. */
object Pin {
    private const val CHOSEN_APP_ID = "chosenAppId"

    /** The chosen app's id, which the app's start loads. */
    @JvmStatic fun appId(): Long =
        (AppStorage.getInstance(CFApp.getStoredContext()).get(CHOSEN_APP_ID) as Int?)?.toLong() ?: BuildConfig.APPID.toLong()

    /** Stores [appId] as the chosen app and starts the app over on it, from the splash screen. */
    @JvmStatic fun changeEntityWithAppId(appId: Int, activity: Activity) {
        AppStorage.getInstance(activity).set(CHOSEN_APP_ID, appId)
        activity.startActivity(Intent(activity, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }
}
