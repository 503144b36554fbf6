/*
 * Sends a profile update with optional image and audio files, retrying the call with backoff. It
 * then copies the returned match preferences and profile fields into local preferences, saves the
 * user record and enqueues a follow-up job with the returned user. These jobs require network and
 * share the "update_user_profile" group, so the queue runs them one at a time.
 */
package com.draralin.jobqueue.job

import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.draralin.DraralinApplication
import com.draralin.api.db.UserRecord
import com.draralin.api.json.user.api.UpdateUser
import com.draralin.api.json.user.api.UserMeResponse
import com.draralin.api.retry.retryWithBackoff
import com.draralin.api.user.UserRepository
import com.draralin.model.PreferenceStore
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class UpdateUserProfileJob(private val uid: String, private val image: File?, private val audio: File?, private val user: UpdateUser) : JobBase(Params(Priority.HIGH.priority).requireNetwork().groupBy("update_user_profile")) {

    @Inject @Transient lateinit var userManager: UserRepository
    @Inject @Transient lateinit var jobManager: UpdateHandler
    @Inject @Transient lateinit var sharedPreference: PreferenceStore

    override fun onRun() {
        // Injection must come first because the transient fields are empty after the job is
        // deserialized from the persistent queue.
        DraralinApplication.appComponent.inject(this)
        try {
            // blockingFirst makes onRun wait for the first response, so the preference writes and
            // the save run before onRun returns. If the stream completes without a value, a
            // NoSuchElementException is thrown and caught below.
            retryWithBackoff(userManager.updateUser(uid, image, audio, user), 100, TimeUnit.MILLISECONDS, 1000, 50, 60000L)
                    .map { userMeResponse: UserMeResponse ->
                        val userMe = userMeResponse.userMe
                        val matchPreference = userMe.matchPreference
                        // Converting to a set drops duplicate languages and their order.
                        sharedPreference.putStringSet("pref_accept_languages", matchPreference.acceptLanguages.toSet())
                        sharedPreference.putString("pref_gender", matchPreference.gender)
                        sharedPreference.putInt("pref_age_max", matchPreference.ageMax)
                        sharedPreference.putInt("pref_age_min", matchPreference.ageMin)
                        sharedPreference.putString("user_birthday", userMe.birthday)
                        sharedPreference.putString("user_language", userMe.language)

                        userManager.saveUser(UserRecord(userMe))
                        // Enqueues UpdateMeForThirdPartyJob, which is only added after the user
                        // record has been saved.
                        jobManager.handleUserMe(userMe)
                    }.blockingFirst()
        } catch (e: Exception) {
            // The exception thrown here is what shouldReRunOnThrowable receives when deciding
            // whether to retry.
            throw unwrapCause(e)
        }
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint = buildRetryConstraint(throwable, runCount, maxRunCount)

    override fun toString(): String = javaClass.simpleName

    /**
     * java.io.File equality compares path names, so two jobs with the same paths are equal even if
     * the file contents differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateUserProfileJob) return false

        if (uid != other.uid) return false
        if (image != other.image) return false
        if (audio != other.audio) return false
        if (user != other.user) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (audio?.hashCode() ?: 0)
        result = 31 * result + user.hashCode()
        return result
    }

}
