/*
 * Loads the current user's profile for MyProfileView and controls playback of the user's intro
 * audio. loadProfile looks the user up by the stored id and binds avatar, text, name with age, and
 * whether an intro exists. The audio URI kept from that binding is what playAudio later plays. The
 * injected player reports progress, completion and errors back here, and it is released when the
 * view detaches or on any error.
 */
package com.draralin.ui.user.profile

import android.content.Context
import android.net.Uri
import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.api.db.UserRecord
import com.draralin.api.user.UserRepository
import com.draralin.model.PreferenceStore
import com.draralin.model.player.AudioPlayer
import com.draralin.mvp.BasePresenter
import com.draralin.util.birthdayAhead
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

class MyProfilePresenter(context: Context) : BasePresenter<MyProfileView>(context),
    AudioPlayer.ErrorListener, AudioPlayer.ProgressListener {

  @Inject lateinit var sharedPreference: PreferenceStore

  @Inject lateinit var audioPlayer: AudioPlayer

  @Inject lateinit var userManager: UserRepository

  private var audioUri: Uri? = null

  init {
    DraralinApplication.appComponent.inject(this)
  }

  override fun detachView(retainInstance: Boolean) {
    super.detachView(retainInstance)
    // Clean up the resources of audio player
    audioPlayer.release()
  }

  fun loadProfile() {
    val realm = getRealm()
    val userId = sharedPreference.getString("user_id")
    val user = userManager.findUser(realm, userId)
    bindProfile(user)
  }

  private fun bindProfile(user: UserRecord) {
    val view = view
    val avatarUrl = user.thumbnailUrl
    if (avatarUrl != null) view.setAvatar(avatarUrl)

    val profileText = user.profileText
    if (profileText != null) view.setProfileText(profileText)

    view.setNameAndAge(user.name, calculateAge(sharedPreference.getString("user_birthday")))

    val audioUrl = user.audioUrl
    // Without an intro the progress control is hidden, so its check listener cannot call
    // playAudio.
    if (audioUrl.isNullOrEmpty()) {
      view.setProgressVisible(false)
    } else {
      audioUri = Uri.parse(user.audioUrl ?: "")
      view.setProgressVisible(true)
    }
    view.resetProgress()
  }

  /**
   * Years since the first "-" separated part, e.g. "1990-05-01" gives "34" on 2024-05-01 and
   * "33" the day before, while that year's birthday is still ahead.
   */
  private fun calculateAge(birthDay: String): String {
    val age: Int
    val datePieces = birthDay.split("-".toRegex())
    // Splitting a birthday with three "-" parts gives three pieces, and the first becomes the
    // year. If every piece is empty, the list taken is empty and indexing it throws.
    val year = datePieces.take(datePieces.indexOfLast { !it.isEmpty() } + 1)[0]
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    age = currentYear - Integer.valueOf(year)
    return (if (birthdayAhead(datePieces)) age - 1 else age).toString()
  }

  fun playAudio() {
    val uri = audioUri
    if (uri != null) {
      // A paused player resumes where it stopped. Otherwise playback starts from audioUri, both on
      // the first press and after a stop.
      if (audioPlayer.isPaused) {
        audioPlayer.resume()
      } else {
        audioPlayer.play(uri, this@MyProfilePresenter)
      }
      // The progress listener is registered on every press, after either play or resume.
      audioPlayer.setProgressListener(this)
    }
  }

  /**
   * Fully stops, so the next play restarts from the beginning instead of resuming.
   */
  fun stopAudio() {
    if (audioPlayer.isPlaying) audioPlayer.stop()
  }

  fun pauseAudio() {
    if (audioPlayer.isPlaying) audioPlayer.pause()
  }

  override fun onProgress(progress: Float) {
    // The position is cut to whole seconds and then split into minutes and seconds: 75400 becomes
    // 75, shown as "1:15".
    val current = (audioPlayer.position / 1000).toInt()
    val min = current / 60
    val sec = current % 60

    val view = view
    view.setProgress(progress)
    view.setProgressText(String.format(Locale.getDefault(), "%s:%02d", min, sec))
  }

  override fun onCompletion() {
    view.resetProgress()
  }

  override fun onError(type: AudioPlayer.ErrorType) {
    // The player is released before any message is shown. A network error gets its own text, and
    // every other type gets the generic error.
    audioPlayer.release()
    when (type) {
      AudioPlayer.ErrorType.NETWORK_ERROR -> view.showError(context.getString(R.string.network_not_available))
      else -> view.showGenericError()
    }
  }
}
