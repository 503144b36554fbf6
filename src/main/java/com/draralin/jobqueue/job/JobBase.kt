/*
 * Supplies shared behaviour for the queue's jobs: a retry policy, logging on cancel, and exception
 * unwrapping. Subclasses return buildRetryConstraint from shouldReRunOnThrowable and call
 * unwrapCause from their catch blocks, so retry decisions are made on the underlying exception.
 */
package com.draralin.jobqueue.job

import timber.log.Timber
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.draralin.api.exception.DraralinRestfulException

abstract class JobBase(params: Params) : Job(params) {

    companion object {
        /**
         * Delay is initialDelayInMs times the power truncated to a Long. With factor 1.1 and a 100
         * ms start, runs 1 to 8 all give 100 ms, because 1.1^7 ≈ 1.95 truncates to 1; run 9 gives
         * 1.1^8 ≈ 2.14 → 2, which is 200 ms.
         */
        fun exponentialBackoff(
            runCount: Int,
            initialDelayInMs: Long,
            factor: Double
        ): RetryConstraint = RetryConstraint(true).apply {
            // the power of the factor is truncated to a whole number before scaling the delay
            newDelayInMs =
                initialDelayInMs * Math.pow(factor, Math.max(0, runCount - 1).toDouble()).toLong()
        }

        fun defaultBackoff(runCount: Int) =
            exponentialBackoff(runCount, 100L, 1.1)
    }

    /**
     * Reason 1 is logged at info level without the throwable; every other reason is logged as an
     * error along with the throwable.
     */
    override fun onCancel(cancelReason: Int, throwable: Throwable?) = when (cancelReason) {
        1 -> {
            Timber.i("Job:%s canceled with reason:%d", this, cancelReason)
        }
        else -> {
            Timber.e(
                throwable,
                "Job:%s canceled with reason:%d",
                this,
                cancelReason
            )
        }
    }

    /**
     * A client error that is not upgrade-required cancels the job for good; every other failure,
     * including non-API exceptions, is retried with defaultBackoff.
     */
    protected fun buildRetryConstraint(
        throwable: Throwable,
        runCount: Int,
        maxRunCount: Int
    ): RetryConstraint = if (throwable is DraralinRestfulException
        && throwable.isClientError
        && !throwable.isUpgradeRequired
    ) {
        // no need rerun
        Timber.w(throwable, "Scheduler no need rerun %s", this)
        RetryConstraint.CANCEL
    } else {
        defaultBackoff(runCount)
    }

    /**
     * Never returns; the Throwable return type only lets callers write "throw unwrapCause(e)". A
     * RuntimeException with a cause throws that cause, and anything else is thrown as it is.
     */
    protected fun unwrapCause(throwable: Throwable): Throwable {
        val cause: Throwable? = throwable.cause
        if (throwable is RuntimeException && cause != null) {
            throw cause
        }
        throw throwable
    }

    override fun onAdded() = Unit
}
