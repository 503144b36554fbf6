/*
 * Marks a match as read on the server, then saves the returned readByMeAt as the match timestamp
 * via updateMatchTimestamp. It uses the same run, trace and retry pattern as the competition read
 * job: a blocking retried request, unwrapped and rethrown failures, buildRetryConstraint decisions
 * and at most 120 runs. No single-instance id is set, and jobs compare equal by matchId.
 */
package com.draralin.jobqueue.job

import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.draralin.DraralinApplication
import com.draralin.api.DraralinApi
import com.draralin.api.match.MatchDao
import com.draralin.api.retry.compose
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class UpdateReadMatchTimeJob(private val matchId: String) : JobBase(Params(Priority.LOW.priority).requireNetwork()) {

    @Transient
    @Inject
    internal lateinit var matchManager: MatchDao
    @Transient
    @Inject
    internal lateinit var apiService: DraralinApi

    public override fun onRun() {
        val trace = FirebasePerformance.startTrace("Read Match Job")
        // Fields are injected first because they are @Transient and must be set again on every
        // run.
        DraralinApplication.appComponent.inject(this)
        try {
            // Blocks while the request is retried.
            val readResponse = apiService.markMatchRead(matchId).compose(100, TimeUnit.MILLISECONDS, 1000, 50, 60000L).blockingFirst()
            // This step is skipped if the request throws, so nothing local changes on a failed
            // run.
            matchManager.updateMatchTimestamp(matchId, readResponse.readByMeAt)
        }
        catch (e: Exception) {
            val cause = unwrapCause(e)
            trace.stop()
            throw cause
        }
        trace.stop()
    }

    override fun getRetryLimit(): Int {
        return 120
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        return buildRetryConstraint(throwable, runCount, maxRunCount)
    }

    override fun toString(): String {
        return javaClass.simpleName + ":" + matchId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateReadMatchTimeJob) return false
        if (matchId != other.matchId) return false
        return true
    }

    override fun hashCode(): Int {
        return matchId?.hashCode() ?: 0
    }

}
