/*
 * Display operations the profile presenter calls to draw the profile and drive the intro playback
 * control; the age arrives as ready text.
 */
package com.draralin.ui.user.profile

import com.draralin.mvp.MvpView

interface MyProfileView : MvpView {

  fun setAvatar(avatarUrl: String)

  fun setNameAndAge(name: String, age: String)

  fun setProfileText(profileText: String)

  fun setProgressText(text: String)

  fun setProgress(progress: Float)

  fun setProgressVisible(visible: Boolean)

  fun resetProgress()
}
