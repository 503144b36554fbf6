/*
 * Looks up a stored user record by the id in the launching intent, pushes its fields to the view,
 * then drives playback of that user's intro audio. The injected dependencies are filled in init,
 * so they are ready before loadUser runs. loadUser must come before play, because it sets
 * audioUri. Play and pause come from the view's toggle, while the player calls back onProgress,
 * onCompletion and onError. Detaching the view releases the player.
 */
package com.draralin.ui.user.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.db.UserRecord
import com.draralin.api.match.MatchDao
import com.draralin.api.user.UserRepository
import com.draralin.model.PreferenceStore
import com.draralin.model.player.AudioPlayer
import com.draralin.mvp.BasePresenter
import com.draralin.ui.match.story.create.UserProfileView
import com.draralin.util.getDarkRandomColor
import com.draralin.util.getRandomColor
import com.draralin.util.yearsSince
import java.util.Locale
import javax.inject.Inject

class UserProfilePresenter(context: Context) : BasePresenter<UserProfileView>(context),
    AudioPlayer.ErrorListener, AudioPlayer.ProgressListener {

    @Inject
    lateinit var appPreferences: PreferenceStore
    @Inject
    lateinit var apiService: MatchDao
    @Inject
    lateinit var userManager: UserRepository
    @Inject
    lateinit var analytics: AnalyticsManager
    @Inject
    lateinit var audioPlayer: AudioPlayer

    /**
     * Set only by loadUser; reading it earlier throws.
     */
    private lateinit var user: UserRecord

    init {
        DraralinApplication.appComponent.inject(this)
    }

    /**
     * Null until loadUser runs or when the user has no intro audio; play does nothing while it is
     * null.
     */
    private var audioUri: Uri? = null

    fun loadUser(intent: Intent) {
        val newUserId = intent.getStringExtra("user_id")
        val db = realm
        user = userManager.findUser(db, newUserId)

        with(view) {
            showAgeAndHoroscope(yearsSince(user.birthYear), user.horoscope ?: "")
            // The distance is divided by 1000 for the KM label, so 2345 becomes 2.345 and is shown
            // as 2.3. A missing distance becomes 0, so only the country is shown.
            showCountryAndDistance(user.country, (user.distanceToMe?.toFloat() ?: 0f) / 1000)
            showBio(user.profileText ?: "")
            showName(user.name)
            showAvatar(user.thumbnailUri)
            showPhoto(user.avatarUri)
            // The user id is the seed for both the light and the dark colour.
            val seed = user.id
            showColors(
                getRandomColor(seed),
                getDarkRandomColor(seed)
            )

            audioUri = user.audioUri
            showIntroAudio(audioUri)
        }
    }

    fun play() {
        audioUri?.let {
            // A paused player resumes from its position instead of restarting. The progress
            // listener is attached after each start.
            if (audioPlayer.isPaused) audioPlayer.resume()
            else audioPlayer.play(it, this)
            audioPlayer.setProgressListener(this)
        }
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        audioPlayer.release()
    }

    fun pause() {
        if (audioPlayer.isPlaying) {
            audioPlayer.pause()
        }
    }

    override fun onProgress(progress: Float) {
        // For example, a position of 125400 gives 125 seconds, which is shown as "2:05".
        val positionInSeconds = (audioPlayer.position / 1000).toInt()
        val min = positionInSeconds / 60
        val sec = positionInSeconds % 60

        with(view) {
            setProgress(progress)
            showProgressText(String.format(Locale.getDefault(), "%s:%02d", min, sec))
        }
    }

    override fun onCompletion() {
        view.hideLoading()
    }

    override fun onError(error: AudioPlayer.ErrorType) {
        // The player is released first. Network errors then get their own message, and every other
        // error type gets the generic one.
        audioPlayer.release()
        when(error) {
            AudioPlayer.ErrorType.NETWORK_ERROR -> {
                view.showMessage(context.getString(R.string.network_not_available))
            }
            else -> view.showGenericError()
        }
    }
}
