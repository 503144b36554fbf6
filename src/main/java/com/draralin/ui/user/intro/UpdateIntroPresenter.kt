/*
 * Turns a finished intro recording into a user update. The presenter reads the stored user and the
 * match settings from preferences and bundles them with the clip length into an UpdateUser. It
 * passes that, with the audio file, to the update handler and then closes the view. Dependencies
 * are injected from the app component in init, so they are ready before submitIntro runs.
 */
package com.draralin.ui.user.intro

import android.content.Context
import com.draralin.DraralinApplication
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.json.user.api.UpdateUser
import com.draralin.api.user.UserRepository
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.PreferenceStore
import com.draralin.mvp.BasePresenter
import java.io.File
import javax.inject.Inject

class UpdateIntroPresenter(context: Context) : BasePresenter<UpdateIntroView>(context) {

  @Inject lateinit var userManager: UserRepository

  @Inject lateinit var sharedPreference: PreferenceStore

  @Inject lateinit var jobManager: UpdateHandler

  init {
    DraralinApplication.appComponent.inject(this)
  }

  fun submitIntro(audio: File, duration: Float) {
    view.showLoading()

    val userId = sharedPreference.getString("user_id")
    val user = userManager.findUser(realm, userId)
    val acceptLanguages = sharedPreference.getStringSet("pref_accept_languages").toList()
    val gender = sharedPreference.getString("pref_gender")
    val ageMax = sharedPreference.getInt("pref_age_max")
    val ageMin = sharedPreference.getInt("pref_age_min")
    val matchPreference = MatchPreference(acceptLanguages, gender, ageMax, ageMin)

    // No new picture is sent, so only the audio file goes along with the update.
    val image: File? = null
    val updateUser = UpdateUser(user.name, sharedPreference.getString("user_birthday"), user.country,
        sharedPreference.getString("user_language"), user.profileText, duration, false, matchPreference)
    jobManager.handleUserUpdateFiles(userId, image, audio, updateUser)

    view.hideLoading()
    view.finish()
  }
}
