/*
 * Marks a competition as read on the server in a low-priority network job, then writes the
 * server's readByMeAt back through updateCompetitionTime. The request is retried and awaited on
 * the job thread. On failure, the exception is unwrapped, the trace is stopped and the cause is
 * rethrown for buildRetryConstraint to judge, for up to 120 runs. Without a single-instance id,
 * each call queues its own job, and equality and hash go by competitionId alone.
 */
package com.draralin.jobqueue.job

import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.draralin.DraralinApplication
import com.draralin.api.DraralinApi
import com.draralin.api.competition.CompetitionApi
import com.draralin.api.retry.compose
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class UpdateReadCompetitionTimeJob(private val competitionId: String) : JobBase(Params(Priority.LOW.priority).requireNetwork()) {

    @Transient
    @Inject
    internal lateinit var competitionManager: CompetitionApi
    @Transient
    @Inject
    internal lateinit var apiService: DraralinApi

    public override fun onRun() {
        val trace = FirebasePerformance.startTrace("Read Competition Job")
        DraralinApplication.appComponent.inject(this)
        try {
            // The retried request blocks the job thread.
            val readResponse = apiService.markCompetitionRead(competitionId).compose(100, TimeUnit.MILLISECONDS, 1000, 50, 60000L).blockingFirst()
            // Stores the time the server returned rather than a local clock, so the local record
            // follows the server.
            competitionManager.updateCompetitionTime(competitionId, readResponse.readByMeAt)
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
        return javaClass.simpleName + ":" + competitionId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateReadCompetitionTimeJob) return false
        if (competitionId != other.competitionId) return false
        return true
    }

    override fun hashCode(): Int {
        return competitionId?.hashCode() ?: 0
    }

}
