/*
 * Adds retry extensions to Observable. retry and retryLong supply two default profiles. Both pass
 * through the five-argument compose, which wraps the settings in an RxApiRetryComposer.
 */
package com.draralin.api.retry

import io.reactivex.Observable
import java.util.concurrent.TimeUnit

fun <T> Observable<T>.compose(
    initialBackOff: Int,
    unit: TimeUnit,
    maxRetries: Int,
    maxClientErrorRetries: Int?,
    maxRetryDuration: Long?
): Observable<T> = compose(
    RxApiRetryComposer(
        initialBackOff, unit, maxRetries, maxClientErrorRetries, maxRetryDuration
    )
)

/**
 * Defaults are 200 ms first back-off, 10 retries, 3 client-error retries and maxRetryDuration 10 *
 * 1000.
 */
fun <T> Observable<T>.retry(
    initialBackOff: Int = 200,
    unit: TimeUnit = TimeUnit.MILLISECONDS,
    maxRetries: Int = 10,
    maxClientErrorRetries: Int? = 3,
    maxRetryDuration: Long? = 10 * 1000L
): Observable<T> = compose(
    initialBackOff, unit, maxRetries, maxClientErrorRetries, maxRetryDuration
)

/**
 * The long profile uses 100 ms, 1000 retries, 50 client-error retries and maxRetryDuration 60 *
 * 1000.
 */
fun <T> Observable<T>.retryLong(
    initialBackOff: Int = 100,
    unit: TimeUnit = TimeUnit.MILLISECONDS,
    maxRetries: Int = 1000,
    maxClientErrorRetries: Int? = 50,
    maxRetryDuration: Long? = 60 * 1000L
): Observable<T> = compose(
    initialBackOff, unit, maxRetries, maxClientErrorRetries, maxRetryDuration
)
