package com.zalletra.app

import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.utils.Log
import org.koin.standalone.StandAloneContext

/** The Application: starts Koin with the app's modules. */
class BaseApp : CFApp() {
    companion object {
        private val TAG = BaseApp::class.java.simpleName

        @JvmStatic fun theme() = AppTheme
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Starting Koin")
        StandAloneContext.startKoin(listOf(appModule, com.zalletra.flutterModule.fluttermodule))
    }
}
