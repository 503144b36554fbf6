package com.draralin.api.retry

import com.draralin.api.RetryWithBackoff
import io.reactivex.i
import io.reactivex.l
import io.reactivex.m
import java.util.concurrent.TimeUnit

class RxApiRetryComposer<T>(
    private val initialBackOff: Int,
    private val unit: TimeUnit,
    private val maxRetries: Int,
    private val maxClientNetworkErrorRetries: Int?,
    private val maxRetryDuration: Long?,
) : m<T, T> {
    /**
     * Each upstream failure goes through RetryWithBackoff, which receives all five limits
     * unchanged.
     */
    override fun a(ob: i<T>): l<T> = ob.d(
        RetryWithBackoff(
            initialBackOff, unit, maxRetries, maxClientNetworkErrorRetries, maxRetryDuration
        )
    )
}
