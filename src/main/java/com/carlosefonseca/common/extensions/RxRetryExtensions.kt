package com.carlosefonseca.common.extensions

import com.carlosefonseca.common.utils.Log
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/** Subscribes again after [delaySeconds], up to [times] times, while [retryIf] holds for the error; logs each retry. */
fun <T> Single<T>.retryWithDelay(times: Int, delaySeconds: Long, tag: String, msg: String, retryIf: (Throwable) -> Boolean): Single<T> =
    retryWhen { errors: Flowable<Throwable> ->
        errors.zipWith(Flowable.range(1, times + 1)) { e: Throwable, n: Int -> e to n }.flatMap { (e, n) ->
            if (n > times || !retryIf(e)) Flowable.error<Long>(e)
            else Flowable.timer(delaySeconds, TimeUnit.SECONDS).doOnSubscribe { Log.d(tag, "$msg ($n/$times): $e") }
        }
    }
