/*
 * Application start-up: registers the activity tracker, then starts Koin with appModule and
 * fluttermodule. Anything that injects or calls get() must run after this onCreate.
 */
package com.zalletra.app

import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.utils.Log
import com.zalletra.flutterModule.fluttermodule
import org.koin.standalone.StandAloneContext

/** The Application: starts Koin with the app's modules. */
class BaseApp : CFApp() {
    companion object {
        private val TAG = BaseApp::class.java.simpleName

        @JvmStatic fun theme() = AppObservables.currentTheme
    }

    override fun onCreate() {
        super.onCreate()
        ActivityLifecycle.register(this)
        Log.d(TAG, "Starting Koin")
        StandAloneContext.startKoin(listOf(appModule, fluttermodule))
    }
}
