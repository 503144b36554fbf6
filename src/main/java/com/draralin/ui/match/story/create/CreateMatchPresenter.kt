/*
 * Builds and uploads a competition match from a recorded audio file, and picks a gender-specific
 * tip to show while recording. createMatch reads the user's gender and age preferences and
 * language from PreferenceStore and posts the audio with them through MatchDao. It saves each
 * returned match and bumps an analytics counter, then closes the view when the stream completes.
 * showTips looks up the current user and resolves a string resource whose name is built from the
 * user's gender and a random index.
 */
package com.draralin.ui.match.story.create

import android.content.Context
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.json.match.AudioContent
import com.draralin.api.json.match.CreateMatch
import com.draralin.api.json.match.MatchJson
import com.draralin.api.json.match.Preference
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.match.MatchDao
import com.draralin.api.retry.withRetry
import com.draralin.api.user.UserRepository
import com.draralin.rx.consumeError as emptyErrorHandle
import com.draralin.model.PreferenceStore
import com.draralin.mvp.BasePresenter
import com.draralin.ui.compose.compose
import com.draralin.util.randomIndex
import java.io.File
import javax.inject.Inject

class CreateMatchPresenter(context: Context) : BasePresenter<CreateMatchView>(context) {

    @Inject
    lateinit var sharedPreference: PreferenceStore
    @Inject
    lateinit var matchManager: MatchDao
    @Inject
    lateinit var userManager: UserRepository
    @Inject
    lateinit var analyticsManager: AnalyticsManager

    init {
        DraralinApplication.appComponent.inject(this)
    }

    fun createMatch(audio: File, duration: Float) {
        val audioContent = AudioContent(duration, AudioContent.TYPE_AUDIO)

        // Values come straight from stored preferences: gender, then the maximum age, then the
        // minimum age, in that argument order.
        val preference = Preference(
                sharedPreference.getString("pref_gender"),
                sharedPreference.getInt("pref_age_max"),
                sharedPreference.getInt("pref_age_min")
        )

        val createMatch = CreateMatch(
                CreateMatch.TYPE_COMPETITION,
                sharedPreference.getString("user_language"),
                audioContent,
                preference
        )

        // Errors go to emptyErrorHandle and skip doOnComplete, so the screen stays open when the
        // upload fails.
        matchManager.createMatch(audio, createMatch)
                .withRetry()
                .compose(context)
                .doOnComplete { view.finish() }
                .subscribe({ it: MatchJson ->
                    matchManager.saveMatch(it)
                    analyticsManager.incrementSuperProperty("current_match_request_count")
                }, ::emptyErrorHandle)
    }

    fun showTips() {
        val realm = this.realm
        val me = userManager.findUser(realm, sharedPreference.getString("user_id"))

        val packageName = context.packageName

        var tips = ""
        val range = 3
        // The same index both picks the resource name suffix and goes to the view, which reports
        // it with the recording.
        val index = randomIndex(range, true)
        // A gender matching neither constant leaves tips empty, so no tip is shown.
        when (me.gender) {
            MatchPreference.GENDER_MAN -> {
                val identifier = context.resources.getIdentifier("MATCH_CREATE_TIPS_MAN_$index", "string", packageName)
                // getIdentifier returns 0 for a missing resource.
                if (identifier != 0) {
                    // The resource is used as a format string, with the user's name as its
                    // argument.
                    tips = context.getString(identifier, me.name)
                }
            }
            MatchPreference.GENDER_WOMAN -> {
                val identifier = context.resources.getIdentifier("MATCH_CREATE_TIPS_WOMAN_$index", "string", packageName)
                if (identifier != 0) {
                    tips = context.getString(identifier, me.name)
                }
            }
        }
        // Blank tips, from an unmatched gender or a missing resource, never reach the view.
        if (!tips.isBlank()) {
            view.showTip(tips, index)
        }
    }
}
