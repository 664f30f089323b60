/*
 * Builds the home screen in code as a single status-bar text view. onCreate reads the entity
 * status once for the title and subscribes to the membership status bar, hiding the view while
 * there is no item. It then registers the stay validation and starts the privacy-policy check.
 * Both subscriptions share one CompositeDisposable, which onDestroy clears.
 */
package com.zalletra.home

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.carlosefonseca.common.CFActivity
import com.carlosefonseca.common.extensions.isGone
import com.carlosefonseca.common.extensions.subscribeErrors
import com.zalletra.app.EntityConfig
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.home.v2.MembershipStatusBarClickListener
import com.zalletra.membership.MembershipRepositoryInterface
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import org.koin.android.ext.android.inject

/**
 * The home screen, titled with the loaded entity's name. It shows the member's status bar while a member is
 * signed in, starts the stay validation and asks for the privacy policy until it is accepted.
 */
class HomeActivity : CFActivity() {
    companion object {
        private val TAG = HomeActivity::class.java.simpleName
    }

    private val checkinNonius: CheckinNoniusRepositoryInterface by inject()
    private val membership: MembershipRepositoryInterface by inject()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (EntityConfig.status.blockingFirst() as? EntityConfig.Status.Loaded)?.let { title = it.entity.name }
        val statusBar = TextView(this).apply { setOnClickListener(MembershipStatusBarClickListener) }
        setContentView(statusBar)
        // Name, level and points; the blank ones are left out.
        disposables += membership.membershipStatusBarObservable.observeOn(AndroidSchedulers.mainThread()).subscribe { bar ->
            statusBar.isGone = bar.item == null
            // For example, name "A", a blank level and points "120" give "A · 120".
            statusBar.text = bar.item?.run { listOf(name, level, points).filter { it.isNotBlank() }.joinToString(" · ") }
        }
        // The app context starts the intent when the stay ends, so it opens a new task.
        checkinNonius.activateStayValidation(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        disposables += checkOpenGDPR().subscribeErrors(TAG, "checkOpenGDPR")
    }

    override fun onDestroy() {
        // Clearing disposes the subscriptions so that they stop touching this destroyed screen.
        disposables.clear()
        super.onDestroy()
    }
}
