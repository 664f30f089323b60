package com.carlosefonseca.common.extensions

import com.carlosefonseca.common.utils.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** Runs [f] with each value on the main thread. */
fun <T> Observable<T>.doOnNextUI(f: (T) -> Unit): Observable<T> = observeOn(AndroidSchedulers.mainThread()).doOnNext(f)

/** Subscribes, logging the completion or the error of [msg]. */
fun <T> Observable<T>.subscribeLogs(tag: String, msg: String): Disposable =
    subscribe({}, { Log.e(tag, "$msg: failed", it) }, logCompleted(tag, msg))
