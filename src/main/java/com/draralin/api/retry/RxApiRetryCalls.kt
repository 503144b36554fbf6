package com.draralin.api.retry

import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * The forms the jobs and presenters call: the observable comes first, the five limits follow as in
 * [Observable.compose] in RxApiRetry.kt.
 */
fun <T> compose(
    observable: Observable<T>,
    initialBackOff: Int,
    unit: TimeUnit,
    maxRetries: Int,
    maxClientErrorRetries: Int?,
    maxRetryDuration: Long?
): Observable<T> = observable.compose(initialBackOff, unit, maxRetries, maxClientErrorRetries, maxRetryDuration)

/**
 * Forwards exactly as compose above does, observable first. Neither form adds defaults, so all
 * five limits must be given, nulls included.
 */
fun <T> retryWithBackoff(
    observable: Observable<T>,
    initialBackOff: Int,
    unit: TimeUnit,
    maxRetries: Int,
    maxClientErrorRetries: Int?,
    maxRetryDuration: Long?
): Observable<T> = observable.compose(initialBackOff, unit, maxRetries, maxClientErrorRetries, maxRetryDuration)

/**
 * The default limits of [retry]; the named argument keeps Observable's own retry() from being
 * picked.
 */
fun <T> Observable<T>.withRetry(): Observable<T> = retry(unit = TimeUnit.MILLISECONDS)
