/*
 * The first screen: it shows the app name and subscribes to EntityConfig.load(). On success it
 * moves on to HomeActivity; on failure it puts the error message in place of the name.
 */
package com.zalletra.app

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.carlosefonseca.common.CFActivity
import com.zalletra.home.HomeActivity
import com.zalletra.showLogAndTrace
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/** The launcher: loads the entity configuration, then opens [HomeActivity]; on failure shows the error. */
class SplashScreen : CFActivity() {
    companion object {
        private val TAG = SplashScreen::class.java.simpleName
    }

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this).apply { text = applicationInfo.loadLabel(packageManager) }
        setContentView(text)
        // observeOn moves the result to the main thread before views are touched. A recreated
        // screen loads again from its new onCreate.
        disposables.add(EntityConfig.load()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                startActivity(Intent(this, HomeActivity::class.java))
                // Finishing here means Back in HomeActivity does not return to this screen.
                finish()
            }, {
                showLogAndTrace(TAG, it)
                text.text = it.message
            }))
    }

    override fun onDestroy() {
        // Disposing the load stops a late result from starting HomeActivity or touching this
        // destroyed screen.
        disposables.clear()
        super.onDestroy()
    }
}
