/*
 * Handles a batch of competition update events as a high-priority, network-requiring job. onRun
 * injects the dependencies and takes the last update's timestamp. It then fetches competitions and
 * their users for every update id through the retrying compose request. When competitions come
 * back, it saves the users before the competitions, and only after that does it record the
 * timestamp as the last competition event time. Any failure is passed through unwrapCause and
 * rethrown, so JobBase's retry policy sees the underlying exception.
 */
package com.draralin.jobqueue.job

import timber.log.Timber
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.draralin.DraralinApplication
import com.draralin.api.competition.CompetitionApi
import com.draralin.api.db.UserRecord
import com.draralin.api.json.competition.event.CompetitionUpdate
import com.draralin.api.retry.compose
import com.draralin.api.room.RoomRepository
import com.draralin.api.user.UserRepository
import com.draralin.model.PreferenceStore
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * competitionUpdates must not be empty, because last() throws on an empty collection; the last
 * element's timestamp becomes the stored event time, so the collection's order matters.
 */
class CompetitionEventJob(
    private val competitionUpdates: Collection<CompetitionUpdate>
) : JobBase(Params(Priority.HIGH.priority).requireNetwork()) {

    @Inject
    @Transient
    lateinit var userManager: UserRepository

    @Inject
    @Transient
    lateinit var roomManager: RoomRepository

    @Inject
    @Transient
    lateinit var competitionManager: CompetitionApi

    @Inject
    @Transient
    lateinit var sharedPreference: PreferenceStore

    @Throws(Throwable::class)
    override fun onRun() {
        val trace = FirebasePerformance.startTrace("Competition Event Job")
        DraralinApplication.appComponent.inject(this)

        try {
            // loading remote
            Timber.i("Competition Event Count:${competitionUpdates.size}")

            // get remote
            val latestTimestamp = competitionUpdates.last().timestamp
            // Ids keep the order of the updates, and duplicates are passed through unchanged.
            val competitionIds = competitionUpdates.map { it.id }
            // blockingFirst keeps this job's worker thread until the retrying request either
            // succeeds or fails.
            compose(
                competitionManager.getCompetitionUsers(competitionIds),
                100,
                TimeUnit.MILLISECONDS,
                1000,
                50,
                TimeUnit.MINUTES.toMillis(1L)
            ).blockingFirst().let { (competitions, users) ->
                Timber.i(
                    "Fetch remote competition result - competitions(%d)/user(%d)",
                    competitions.size,
                    users.size
                )

                // save
                if (competitions.isNotEmpty()) {
                    // Users are saved only when at least one competition came back; if the
                    // competitions map is empty, the fetched users are dropped.
                    if (users.isNotEmpty()) {
                        userManager.saveUsers(users.values.mapNotNull { UserRecord(it) })
                    }
                    // The last event time is written only after this save finishes; a throw
                    // anywhere above skips it, so a retry processes the same batch again.
                    competitionManager.saveCompetitions(competitions)
                }
            }
            // update last time
            sharedPreference.setCompetitionLastEventTime(latestTimestamp)
        } catch (e: Exception) {
            // The trace is stopped here on failure and again below on success, because unwrapCause
            // always throws and control never falls through.
            trace.stop()
            throw this.unwrapCause(e)
        }
        trace.stop()
    }

    override fun shouldReRunOnThrowable(
        throwable: Throwable,
        runCount: Int,
        maxRunCount: Int
    ): RetryConstraint = buildRetryConstraint(throwable, runCount, maxRunCount)

    /**
     * Lists the update ids after the class name.
     */
    override fun toString(): String = "" +
            this.javaClass.simpleName +
            ':' +
            competitionUpdates.map { it.id }

    /**
     * Compares the two update collections with their own equals, and hashCode matches it.
     */
    override fun equals(other: Any?): Boolean = if (this === other) true
    else
        other is CompetitionEventJob && competitionUpdates == other.competitionUpdates

    override fun hashCode(): Int = competitionUpdates.hashCode()
}
