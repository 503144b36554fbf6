/*
 * Pushes the current user to OneSignal tags and to analytics in a low-priority network job. Every
 * instance shares one fixed single-instance id. There is no trace and no catch, so any exception
 * reaches the queue as thrown. Retries back off exponentially rather than going through
 * buildRetryConstraint.
 */
package com.draralin.jobqueue.job

import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.json.user.api.UserMe
import com.draralin.api.user.UserRepository
import com.draralin.model.PreferenceStore
import timber.log.Timber
import javax.inject.Inject
import org.json.JSONException

class UpdateMeForThirdPartyJob(private var me : UserMe) : JobBase(Params(Priority.LOW.priority).requireNetwork().singleInstanceBy("update_me_for_third_party")) {

    @Transient @Inject internal lateinit var userManager : UserRepository
    @Transient
    @Inject
    internal lateinit var sharedPreference: PreferenceStore
    @Transient
    @Inject
    internal lateinit var analyticsManager: AnalyticsManager

    @Throws(JSONException::class)
    public override fun onRun() {

        // Injection must come before the two calls below, because the fields are @Transient.
        DraralinApplication.appComponent.inject(this)

        Timber.d("Update me:%s - %s", me.id, me.name)
        userManager.sendOneSignalTags(me)
        analyticsManager.updateUser(me)
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        // The delay starts from a 100 ms base and grows with runCount.
        return RetryConstraint.createExponentialBackoff(runCount, 100)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateMeForThirdPartyJob) return false
        if (me != other.me) return false
        return true
    }

    override fun hashCode(): Int {
        return me?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "UpdateMeForThirdPartyJob(me=${me!!})"
    }

}
