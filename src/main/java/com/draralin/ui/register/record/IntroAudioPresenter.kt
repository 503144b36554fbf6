/*
 * Loads the signed-in user when a view attaches and drives two tasks for the intro recording
 * screen. showCreateTips picks a random tip string for the user's gender and pushes it to the
 * view. updateProfileAudio builds a profile update from stored preferences and the new duration,
 * then queues it with the audio file. It then posts the same file as a competition match. Every
 * input other than the file and duration comes from PreferenceStore keys and from the user record
 * read through realm.
 */
package com.draralin.ui.register.record

import android.content.Context

import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.json.match.AudioContent
import com.draralin.api.json.match.CreateMatch
import com.draralin.api.json.match.MatchJson
import com.draralin.api.json.match.Preference
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.json.user.api.UpdateUser
import com.draralin.api.match.MatchDao
import com.draralin.api.retry.withRetry
import com.draralin.api.user.UserRepository
import com.draralin.api.db.UserRecord
import com.draralin.rx.consumeError as emptyErrorHandle
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.PreferenceStore
import com.draralin.mvp.BasePresenter
import com.draralin.ui.compose.compose as withErrorDialog
import com.draralin.util.randomIndex

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import java.io.File

import javax.inject.Inject

class IntroAudioPresenter(context: Context) : BasePresenter<IntroAudioView>(context) {
    @Inject lateinit var userManager: UserRepository
    @Inject lateinit var matchManager: MatchDao
    @Inject lateinit var sharedPreference: PreferenceStore
    @Inject lateinit var jobManager: UpdateHandler
    @Inject lateinit var analyticsManager: AnalyticsManager

    /**
     * Filled by attachView from the stored user_id; the activity and showCreateTips read it, so
     * neither may run before a view is attached.
     */
    lateinit var me: UserRecord

    init {
        DraralinApplication.appComponent.inject(this)
    }

    override fun attachView(view: IntroAudioView) {
        super.attachView(view)
        me = userManager.findUser(realm, sharedPreference.getString("user_id"))
    }

    fun updateProfileAudio(audio: File, duration: Float) {
        // Looks the user up again instead of reusing me, so the update uses the record as it is
        // now.
        val me = userManager.findUser(realm, sharedPreference.getString("user_id"))
        // Profile match filter built from stored preferences; the max age is passed before the min
        // age, here and in Preference below.
        val filter = MatchPreference(
                sharedPreference.getStringSet("pref_accept_languages").toList(),
                sharedPreference.getString("pref_gender"),
                sharedPreference.getInt("pref_age_max"),
                sharedPreference.getInt("pref_age_min"))
        // The stored country and profile text are sent with the new duration; the new file goes to the job
        // handler.
        val updateUser = UpdateUser(me.name,
                sharedPreference.getString("user_birthday"),
                me.country,
                sharedPreference.getString("user_language"),
                me.profileText,
                duration,
                true,
                filter)

        jobManager.handleUserUpdateFiles(me.id, null, audio, updateUser)

        // doOnComplete opens the main screen only after the stream completes. An error that ends
        // the stream goes to emptyErrorHandle and leaves the user on this screen.
        uploadMatchAudio(duration, audio)
                .withRetry()
                .withErrorDialog(context, true, false)
                .doOnComplete { view.openMainActivity() }
                .subscribe(Consumer<MatchJson> { matchManager.saveMatch(it)
                    // Each emitted match is saved locally and bumps the
                    // current_match_request_count super property.
                    analyticsManager.incrementSuperProperty("current_match_request_count")
                }, Consumer<Throwable>(::emptyErrorHandle))

    }

    /**
     * Builds a competition match whose content is the recording's duration and whose preference
     * reuses the stored gender and age limits, without the language list. The file is passed to
     * createMatch alongside it.
     */
    private fun uploadMatchAudio(duration: Float, filepath: File): Observable<MatchJson> {
        val audio = AudioContent(duration, AudioContent.TYPE_AUDIO)

        val preference = Preference(
                sharedPreference.getString("pref_gender"),
                sharedPreference.getInt("pref_age_max"),
                sharedPreference.getInt("pref_age_min"))
        val match = CreateMatch(
                type = CreateMatch.TYPE_COMPETITION,
                language = sharedPreference.getString("user_language"),
                content = audio,
                preference = preference
        )
        return matchManager.createMatch(filepath, match)
    }

    fun showCreateTips() {
        val packageName = context.packageName
        // The same index that picks the tip is sent to the view as the tip tag.
        val index = randomIndex(3, true)

        val hint: String
        if (me.gender == MatchPreference.GENDER_MAN) {
            // Resolves a string resource named by the index, for example MATCH_CREATE_TIPS_MAN_2
            // for index 2, and formats it with the user's name. A string must exist for each index
            // randomIndex can return.
            hint = context.getString(context.resources.getIdentifier("MATCH_CREATE_TIPS_MAN_" + (index), "string", packageName), me.name)
        } else {
            // Any gender other than GENDER_MAN gets the WOMAN set.
            hint = context.getString(context.resources.getIdentifier("MATCH_CREATE_TIPS_WOMAN_" + (index), "string", packageName), me.name)
        }
        view.setHint(hint, index)
    }
}
