package com.carlosefonseca.common.extensions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/** Runs [f] with each value on the main thread. */
fun <T> Observable<T>.doOnNextUI(f: (T) -> Unit): Observable<T> = observeOn(AndroidSchedulers.mainThread()).doOnNext(f)
