/*
 * Wraps the retry settings as an ObservableTransformer so they can be given to compose. apply uses
 * retryWhen, so RetryWithBackoff receives the error stream and its signals trigger resubscription.
 */
package com.draralin.api.retry

import com.draralin.api.RetryWithBackoff
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import java.util.concurrent.TimeUnit

class RxApiRetryComposer<T>(
    private val initialBackOff: Int,
    private val unit: TimeUnit,
    private val maxRetries: Int,
    private val maxClientNetworkErrorRetries: Int?,
    private val maxRetryDuration: Long?,
) : ObservableTransformer<T, T> {
    /**
     * A new RetryWithBackoff is made on each apply, so every composed Observable gets its own
     * handler.
     */
    override fun apply(ob: Observable<T>): ObservableSource<T> = ob.retryWhen(
        RetryWithBackoff(
            initialBackOff, unit, maxRetries, maxClientNetworkErrorRetries, maxRetryDuration
        )
    )
}
