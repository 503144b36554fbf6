/*
 * Callbacks the presenter uses to fill and close the edit-profile screen.
 */
package com.draralin.ui.user.edit

import android.net.Uri
import com.draralin.mvp.MvpView

interface EditProfileView : MvpView {
    fun setLanguages(defaultLanguage: String)
    fun setName(name: String)
    fun showAvatar(uri: Uri)
    fun setAbout(about: String)
    fun setBirthday(year: Int, month: Int, day: Int)
    fun finish()
}
