/*
 * Asks for fine location through a headless fragment: the extension adds the fragment, makes the
 * request and returns the fragment's one-time answer.
 */
package com.zalletra.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.SingleSubject

/** Asks for the location permission when it is missing; emits whether it is granted. */
fun Activity.ensureLocationPermission(): Observable<Boolean> = Observable.defer {
    // defer runs this check at each subscription, so a permission granted in the meantime gives
    // true without asking again.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        Observable.just(true)
    } else {
        // The activity must be a FragmentActivity. The cast runs inside defer, so any other kind
        // arrives as an error.
        val fragment = LocationPermissionFragment()
        (this as FragmentActivity).supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        // The commitNow above attaches the fragment first, since a fragment that is not attached
        // cannot request permissions.
        fragment.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        // Emits the single answer, then completes.
        fragment.granted.toObservable()
    }
}

/** Receives the answer to the permission request and removes itself. */
class LocationPermissionFragment : Fragment() {
    val granted: SingleSubject<Boolean> = SingleSubject.create()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request gives empty grantResults, so firstOrNull is null and the answer
        // is false.
        granted.onSuccess(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}
