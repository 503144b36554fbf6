package com.draralin.ui.match.story.create

import android.net.Uri
import com.draralin.mvp.MvpView

interface UserProfileView : MvpView {
    /**
     * Intro playback progress, as a fraction of the clip.
     */
    fun setProgress(progress: Float)

    fun showName(name: String)
    fun showBio(bio: String)

    fun showColors(colorRes: Int, darkColorRes: Int)

    fun showProgressText(text: String)

    fun showAvatar(uri: Uri)
    fun showIntroAudio(uri: Uri?)
    fun showPhoto(uri: Uri)

    fun showCountryAndDistance(countryCode: String, distance: Float)

    /**
     * The horoscope is a sign name looked up as a string resource, or empty.
     */
    fun showAgeAndHoroscope(age: Int, horoscope: String)
}
