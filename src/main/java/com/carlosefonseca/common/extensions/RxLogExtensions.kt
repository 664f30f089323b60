package com.carlosefonseca.common.extensions

import com.carlosefonseca.common.utils.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

/** Whether the Rx chains log their subscriptions and values. */
var canLog = true

fun vLogSubscribe(tag: String, msg: String) = Log.v(tag, "$msg: subscribed")

fun vLogDisposed(tag: String, msg: String) = Log.v(tag, "$msg: disposed")

/** Logs the completion of [msg]. */
fun logCompleted(tag: String, msg: String) = Action { Log.v(tag, "$msg: completed") }

private fun errorLogger(tag: String, msg: String) = Consumer<Throwable> { Log.e(tag, "$msg: failed", it) }

/** Logs an error of [msg]. */
fun subscribeErrors(tag: String, msg: String) = errorLogger(tag, msg)

/** Logs each value and the error of [msg] when [canLog]. */
fun <T> Observable<T>.debugLog(tag: String, msg: String): Observable<T> =
    if (canLog) doOnNext { Log.d(tag, "$msg: $it") }.doOnError { Log.d(tag, "$msg: $it") } else this

fun <T> Observable<T>.subscribeErrors(tag: String, msg: String): Disposable = subscribe({}, errorLogger(tag, msg))

fun <T> Single<T>.subscribeErrors(tag: String, msg: String): Disposable = subscribe({}, errorLogger(tag, msg))

fun Completable.subscribeErrors(tag: String, msg: String): Disposable = subscribe({}, errorLogger(tag, msg))

/** Subscribes, logging the completion or the error of [msg]. */
fun Completable.subscribeLogs(tag: String, msg: String): Disposable = subscribe(logCompleted(tag, msg), errorLogger(tag, msg))

/** The values [mapper] maps to non-null ones. */
fun <T, R : Any> Observable<T>.mapNotNull(mapper: (T) -> R?): Observable<R> =
    concatMap { mapper(it)?.let { r -> Observable.just(r) } ?: Observable.empty() }
