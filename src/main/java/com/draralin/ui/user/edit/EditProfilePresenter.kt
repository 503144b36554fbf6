/*
 * Loads the stored user and preferences into EditProfileView and builds the profile update.
 * uploadImage blurs the cropped file and keeps the result in selectedImage. saveProfile later
 * sends that file, or null if none was chosen, together with an UpdateUser to the job handler,
 * then closes the view. The dependencies are injected in init, before any method can use them.
 */
package com.draralin.ui.user.edit

import android.content.Context
import android.net.Uri
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.json.user.api.UpdateUser
import com.draralin.api.user.UserRepository
import com.draralin.image.blur.blurImageFile
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.PreferenceStore
import com.draralin.mvp.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.Locale
import javax.inject.Inject
import timber.log.Timber

class EditProfilePresenter(context: Context) : BasePresenter<EditProfileView>(context) {

    @Inject
    lateinit var sharedPreference: PreferenceStore

    @Inject
    lateinit var userManager: UserRepository

    @Inject
    lateinit var analytics: AnalyticsManager

    @Inject
    lateinit var jobManager: UpdateHandler

    /**
     * Stays null until a blurred file arrives. Each new upload replaces it.
     */
    private var selectedImage : File? = null

    init {
        DraralinApplication.appComponent.inject(this)
    }

    fun loadProfile() {
        val user = userManager.findUser(getRealm(), sharedPreference.getString("user_id"))
        // The stored language code becomes a display name in the device's locale. On an English
        // device, "fr" becomes "French", and that name is what the spinner must match.
        val language = Locale(sharedPreference.getString("user_language"))

        getView().setLanguages(language.displayLanguage)
        getView().setName(user.name)
        user.profileText?.apply { getView().setAbout(this) }
        user.thumbnailUrl?.apply {
            val uri = Uri.parse(this)
            getView().showAvatar(uri)
        }

        val birthday = sharedPreference.getString("user_birthday")
        // Expects a "year-month-day" string: "1990-05-17" becomes 1990, 5, 17. Any other piece
        // count leaves the birthday selector untouched.
        val datePieces = birthday.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (datePieces.size == 3) {
            getView().setBirthday(datePieces[0].toInt(), datePieces[1].toInt(), datePieces[2].toInt())
        }
    }

    fun uploadImage(imageFile: File) {
        // The result is observed on the main thread because the callback updates the view.
        getContext().blurImageFile(imageFile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    selectedImage = file
                    getView().showAvatar(Uri.fromFile(file))
                }, { error -> Timber.e(error) })
    }

    fun saveProfile(name: String, birthday: String, language: String?, about: String) {
        val user = userManager.findUser(getRealm(), sharedPreference.getString("user_id"))

        // The set has no order. Sorting by the Boolean puts true last, and sortByDescending
        // reverses that, so the user's language moves to index 0. With {es, en} and user_language
        // "en", the list becomes [en, es].
        val languages = sharedPreference.getStringSet("pref_accept_languages").toMutableList()
        // The stored set keeps no order: the user's own language, the first since register, goes first.
        languages.sortByDescending { it == sharedPreference.getString("user_language") }
        // A selected language replaces index 0. In the example, picking "de" gives [de, es], and
        // the other accepted languages are kept.
        language?.apply { languages[0] = language }
        val gender = sharedPreference.getString("pref_gender")
        val ageMax = sharedPreference.getInt("pref_age_max")
        val ageMin = sharedPreference.getInt("pref_age_min")

        val preference = MatchPreference(languages, gender, ageMax, ageMin)

        val update = UpdateUser(name, birthday, user.country, language, about, null, null, preference)
        // The update and the optional image are queued with the handler, not sent here.
        jobManager.handleUserUpdateFiles(user.id, selectedImage, null, update)

        // The screen closes as soon as the update is queued.
        getView().finish()
    }
}
