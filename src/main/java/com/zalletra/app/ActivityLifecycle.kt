/*
 * Keeps live activities ordered by last resume and replays the latest resumed one to new
 * subscribers through a BehaviorSubject. Pause and stop do nothing, so a paused or stopped
 * activity stays in the list until it is destroyed.
 */
package com.zalletra.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The app's open activities, the one last resumed first; [register] it when the app starts. */
object ActivityLifecycle : Application.ActivityLifecycleCallbacks {
    val activities = mutableListOf<Activity>()
    /**
     * Replaced in register; firstActivity returns whichever subject is current when read, so
     * earlier subscribers get nothing after a re-register.
     */
    private var first = BehaviorSubject.create<Activity>()

    /** The activity in front. */
    val firstActivity: Observable<Activity> get() = first

    /** Starts over with no activities (each test run has a new app). */
    fun register(app: Application) {
        activities.clear()
        first = BehaviorSubject.create()
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        // Remove then insert keeps each activity once: resuming B over [A, B] gives [B, A].
        activities.remove(activity)
        activities.add(0, activity)
        first.onNext(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
}
