package com.draralin.ui.match.story.create

import android.net.Uri
import com.draralin.mvp.MvpView

interface UserProfileView : MvpView {
    /**
     * Progress value for the profile screen's loading indicator.
     */
    fun setProgress(progress: Float)

    fun showName(name: String)
    fun showBio(bio: String)

    fun showAgeRange(minAge: Int, maxAge: Int)

    fun showLocation(cityName: String)

    fun showAvatar(uri: Uri)
    fun showThumbnail(uri: Uri?)
    fun showPhoto(uri: Uri)

    fun showAudioDuration(tag: String, duration: Float)

    /**
     * The id names the field the error message belongs to.
     */
    fun showFieldError(id: Int, message: String)
}
