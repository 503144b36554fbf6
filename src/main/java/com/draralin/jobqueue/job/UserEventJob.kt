/*
 * Applies a batch of user update events through the repository and then stores the last update's
 * timestamp as the user's last event time. The run is timed with a Firebase Performance trace, and
 * failures go through the shared retry rule with a limit of 120 runs.
 */
package com.draralin.jobqueue.job

import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.draralin.DraralinApplication
import com.draralin.api.json.user.event.UserUpdate
import com.draralin.api.user.UserRepository
import com.draralin.model.PreferenceStore
import timber.log.Timber
import javax.inject.Inject

class UserEventJob(private val userUpdates: Collection<UserUpdate>) : JobBase(Params(Priority.MID.priority).requireNetwork()) {
    @Inject @Transient lateinit var userManager: UserRepository
    @Inject @Transient lateinit var sharedPreference: PreferenceStore

    override fun onRun() {
        // The trace starts before injection, so the injection time is included in the measurement.
        val trace = FirebasePerformance.startTrace("User Event Job")
        DraralinApplication.appComponent.inject(this)
        try {
            Timber.d("User Event Count:" + userUpdates.size)
            // last() takes the final element in iteration order, not the largest timestamp, and
            // throws on an empty collection. The time is stored only if applyUserUpdates returns
            // without throwing, so a failed run does not advance it.
            val time = userUpdates.last().timestamp
            userManager.applyUserUpdates(userUpdates)
            sharedPreference.setUserLastEventTime(time)
        }catch (e: Exception){
            // The trace is stopped on the failure path as well as the success path.
            throw unwrapCause(e).also { trace.stop() }
        }
        trace.stop()
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint = buildRetryConstraint(throwable, runCount, maxRunCount)

    override fun getRetryLimit(): Int {
        return 120
    }

    override fun toString(): String = "${javaClass.simpleName}:${userUpdates.map { it.id }}"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserEventJob) return false

        if (userUpdates != other.userUpdates) return false

        return true
    }

    override fun hashCode(): Int {
        return userUpdates.hashCode()
    }

}
