/*
 * These Rx operators and subscribe helpers send chain events to the shared Log at fixed levels:
 * subscribe, dispose and completion at verbose, values at debug, and subscriber failures at error.
 * debugLog reads canLog once, when the operator is applied, so changing the flag later leaves
 * chains that are already built as they were. The subscribe helpers return the Disposable and drop
 * values, keeping only the error or completion logging.
 */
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

/**
 * Every message is "<msg>: <event>", so one msg labels all events of a chain.
 */
fun vLogSubscribe(tag: String, msg: String) = Log.v(tag, "$msg: subscribed")

fun vLogDisposed(tag: String, msg: String) = Log.v(tag, "$msg: disposed")

fun dLogSuccess(tag: String, msg: String, value: Any?) = Log.d(tag, "$msg: success $value")

fun dLogError(tag: String, msg: String, e: Throwable) = Log.d(tag, "$msg: error $e")

/** Logs the completion of [msg]. */
fun logCompleted(tag: String, msg: String) = Action { Log.v(tag, "$msg: completed") }

/** Logs the errors of [msg], as a subscribe's error consumer. */
fun logError(tag: String, msg: String) = Consumer<Throwable> { Log.e(tag, "$msg: failed", it) }

/**
 * Same consumer as logError, under the name the subscribe helpers share.
 */
fun subscribeErrors(tag: String, msg: String) = logError(tag, msg)

fun <T> Observable<T>.logSubscribe(tag: String, msg: String): Observable<T> = doOnSubscribe { vLogSubscribe(tag, msg) }

/** Logs each value and the error of [msg] when [canLog]. */
fun <T> Observable<T>.debugLog(tag: String, msg: String): Observable<T> =
    if (canLog) doOnNext { Log.d(tag, "$msg: $it") }.doOnError { Log.d(tag, "$msg: $it") } else this

/** Logs the value and the error of [msg] when [canLog]. */
fun <T> Single<T>.debugLog(tag: String, msg: String): Single<T> =
    if (canLog) doOnSuccess { dLogSuccess(tag, msg, it) }.doOnError { dLogError(tag, msg, it) } else this

/**
 * Values are dropped; the error consumer keeps errors out of RxJava's global error handler by
 * logging them instead.
 */
fun <T> Observable<T>.subscribeErrors(tag: String, msg: String): Disposable = subscribe({}, logError(tag, msg))

fun <T> Single<T>.subscribeErrors(tag: String, msg: String): Disposable = subscribe({}, logError(tag, msg))

fun Completable.subscribeErrors(tag: String, msg: String): Disposable = subscribe({}, logError(tag, msg))

/** Subscribes, logging the completion or the error of [msg]. */
fun <T> Observable<T>.subscribeLogs(tag: String, msg: String): Disposable = subscribe({}, logError(tag, msg), logCompleted(tag, msg))

/**
 * Completable's subscribe takes the completion action first, then the error consumer.
 */
fun Completable.subscribeLogs(tag: String, msg: String): Disposable = subscribe(logCompleted(tag, msg), logError(tag, msg))

/** The values [mapper] maps to non-null ones. */
fun <T, R : Any> Observable<T>.mapNotNull(mapper: (T) -> R?): Observable<R> =
    concatMap { mapper(it)?.let { r -> Observable.just(r) } ?: Observable.empty() }
