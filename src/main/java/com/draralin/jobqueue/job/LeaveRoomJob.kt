/*
 * Sends a delete request for one room, with an optional abuse flag and comment, as a high-priority
 * job that requires network. onRun injects the API service and blocks on the retrying compose
 * request until it completes. Any exception is unwrapped to its cause and rethrown for JobBase's
 * retry policy to judge. The queue gives the job up to 120 runs.
 */
package com.draralin.jobqueue.job

import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.draralin.DraralinApplication
import com.draralin.api.DraralinApi
import com.draralin.api.retry.compose
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class LeaveRoomJob(
    private val roomId: String,
    private val abuse: Boolean?,
    private val abuseComment: String?
) : JobBase(Params(Priority.HIGH.priority).requireNetwork()) {

    @Inject
    @Transient
    lateinit var apiService: DraralinApi

    @Throws(Throwable::class)
    override fun onRun() {
        val trace = FirebasePerformance.startTrace("Leave Room Job")
        DraralinApplication.appComponent.inject(this)

        try {
            // blockingFirst wraps checked failures in a RuntimeException. unwrapCause restores the
            // real cause, so buildRetryConstraint can see the API's own exception.
            compose(
                apiService.deleteRoom(roomId, abuse, abuseComment),
                100,
                TimeUnit.MILLISECONDS,
                1000,
                50,
                TimeUnit.MINUTES.toMillis(1L)
            ).blockingFirst()
        } catch (e: Exception) {
            // unwrapCause always throws, so the line after the try block runs only on success.
            throw this.unwrapCause(e)
        }
        trace.stop()
    }

    override fun shouldReRunOnThrowable(
        throwable: Throwable,
        runCount: Int,
        maxRunCount: Int
    ): RetryConstraint = buildRetryConstraint(throwable, runCount, maxRunCount)

    override fun getRetryLimit(): Int = 120

    override fun toString(): String = "${javaClass.simpleName}:$roomId"

    /**
     * All three fields take part, so leaving the same room with a different abuse flag or comment
     * counts as a different job.
     */
    override fun equals(other: Any?): Boolean = if (this === other) true
    else
        other is LeaveRoomJob && roomId == other.roomId && this.abuse == other.abuse && this.abuseComment == other.abuseComment

    /**
     * Uses the usual 31-multiplier mix; a null abuse or abuseComment adds 0, because Kotlin's
     * hashCode on a null reference returns 0.
     */
    override fun hashCode(): Int {
        var result = roomId.hashCode()
        result = 31 * result + abuse.hashCode()
        result = 31 * result + abuseComment.hashCode()
        return result
    }
}
