package com.carlosefonseca.common.extensions

import com.carlosefonseca.common.utils.Log
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

fun dLogSuccess(tag: String, msg: String, value: Any?) = Log.d(tag, "$msg: success $value")

fun dLogError(tag: String, msg: String, e: Throwable) = Log.d(tag, "$msg: error $e")

/** Logs the errors of [msg], as a subscribe's error consumer. */
fun logError(tag: String, msg: String) = Consumer<Throwable> { Log.e(tag, "$msg: failed", it) }

fun <T> Observable<T>.logSubscribe(tag: String, msg: String): Observable<T> = doOnSubscribe { vLogSubscribe(tag, msg) }

/** Logs the value and the error of [msg] when [canLog]. */
fun <T> Single<T>.debugLog(tag: String, msg: String): Single<T> =
    if (canLog) doOnSuccess { dLogSuccess(tag, msg, it) }.doOnError { dLogError(tag, msg, it) } else this

/** Subscribes again after [delaySeconds], up to [times] times, while [retryIf] holds for the error; logs each retry. */
fun <T> Single<T>.retryWithDelay(times: Int, delaySeconds: Long, tag: String, msg: String, retryIf: (Throwable) -> Boolean): Single<T> =
    retryWhen { errors: Flowable<Throwable> ->
        errors.zipWith(Flowable.range(1, times + 1)) { e: Throwable, n: Int -> e to n }.flatMap { (e, n) ->
            if (n > times || !retryIf(e)) Flowable.error<Long>(e)
            else Flowable.timer(delaySeconds, TimeUnit.SECONDS).doOnSubscribe { Log.d(tag, "$msg ($n/$times): $e") }
        }
    }
