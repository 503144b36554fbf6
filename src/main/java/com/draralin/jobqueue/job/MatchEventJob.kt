/*
 * Handles a batch of match update events as a high-priority, network-requiring job. onRun takes
 * the ids of updates without a payload directly, and asks the match DAO to derive ids from the
 * updates that carry one. It then fetches matches and users for the combined ids through the
 * retrying compose request and saves them. The last update's timestamp is recorded as the last
 * match event time, even when no ids were found. Failures are unwrapped and rethrown for JobBase's
 * retry policy, with up to 120 runs allowed.
 */
package com.draralin.jobqueue.job

import timber.log.Timber
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.draralin.DraralinApplication
import com.draralin.api.db.UserRecord
import com.draralin.api.json.match.event.MatchUpdate
import com.draralin.api.match.MatchDao
import com.draralin.api.retry.compose
import com.draralin.api.user.UserRepository
import com.draralin.model.PreferenceStore
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * matchUpdates must not be empty, because last() throws on an empty collection; the order matters,
 * because the last element's timestamp is the one stored.
 */
class MatchEventJob(private val matchUpdates: Collection<MatchUpdate>) : JobBase(
    Params(Priority.HIGH.priority).requireNetwork()
) {
    @Inject
    @Transient
    lateinit var userManager: UserRepository

    @Inject
    @Transient
    lateinit var matchManager: MatchDao

    @Inject
    @Transient
    lateinit var sharedPreference: PreferenceStore

    @Throws(Throwable::class)
    override fun onRun() {
        val trace = FirebasePerformance.startTrace("Match Event Job")
        DraralinApplication.appComponent.inject(this)

        try {
            // loading remote
            Timber.i("Match Event Count:${matchUpdates.size}")

            // get remote
            val latestTimestamp = matchUpdates.last().timestamp
            // The updates are split in a single pass: a null payload contributes the update's own
            // id, and any other update is kept for extractMatchIds.
            val ids = mutableListOf<String>()
            val updates = mutableListOf<MatchUpdate>()
            for (matchUpdate in matchUpdates) {
                if (matchUpdate.payload == null) {
                    ids.add(matchUpdate.id)
                } else {
                    updates.add(matchUpdate)
                }
            }
            if (updates.isNotEmpty()) {
                // Derived ids are appended after the direct ones without removing duplicates, so
                // the same id can be requested twice.
                ids.addAll(matchManager.extractMatchIds(updates))
            }
            // With no ids, the network call is skipped entirely, but the event time below is still
            // advanced, so those updates are treated as handled.
            if (ids.isNotEmpty()) {
                compose(
                    matchManager.fetchMatchUsers(ids),
                    100,
                    TimeUnit.MILLISECONDS,
                    1000,
                    50,
                    TimeUnit.MINUTES.toMillis(1L)
                ).blockingFirst().let { (matches, users) ->
                    Timber.i(
                        "Fetch remote matches result - match(%d)/user(%d)",
                        matches.size,
                        users.size
                    )

                    // save
                    if (matches.isNotEmpty()) {
                        // Users are saved only when at least one match came back, and they are
                        // written before the matches.
                        if (users.isNotEmpty()) {
                            userManager.saveUsers(users.values.mapNotNull { UserRecord(it) })
                        }
                        // The last event time is stored only after this save; any exception above
                        // skips it, and the retry starts from the same batch.
                        matchManager.saveMatches(matches)
                    }
                }
            }
            // update last time
            sharedPreference.setMatchLastEventTime(latestTimestamp)
        } catch (e: Exception) {
            // unwrapCause always throws, handing the underlying cause to shouldReRunOnThrowable.
            throw unwrapCause(e)
        }
        trace.stop()
    }

    override fun shouldReRunOnThrowable(
        throwable: Throwable,
        runCount: Int,
        maxRunCount: Int
    ): RetryConstraint = buildRetryConstraint(throwable, runCount, maxRunCount)

    override fun getRetryLimit(): Int = 120

    /**
     * Lists the update ids after the class name.
     */
    override fun toString(): String {
        return "" +
                this.javaClass.simpleName +
                ':' +
                matchUpdates.map { it.id }
    }

    /**
     * Compares the two update collections with their own equals, and hashCode is taken from the
     * same collection.
     */
    override fun equals(other: Any?): Boolean = if (this === other) true
    else
        other is MatchEventJob && matchUpdates == other.matchUpdates

    override fun hashCode(): Int = matchUpdates.hashCode()
}
