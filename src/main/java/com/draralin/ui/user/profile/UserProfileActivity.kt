/*
 * Shows another user's profile and a play button for their intro audio, acting as the passive view
 * of an MVP pair. onCreate wires the close button and hands the launching intent to the presenter.
 * The presenter reads the user id from it and pushes age, location, bio, name, images, colours and
 * audio state back through the show methods. The progress bar's toggle forwards play and pause to
 * the presenter, which reports playback back through setProgress and showProgressText. hideLoading
 * returns the bar to its idle play state.
 */
package com.draralin.ui.user.profile

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.content.res.AppCompatResources
import com.google.firebase.perf.metrics.AppStartTrace
import com.draralin.R
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.expandTouchArea
import com.draralin.ui.getColorCompat
import com.draralin.ui.match.story.create.UserProfileView
import com.draralin.util.DisplayUtils
import com.draralin.util.LocaleNames
import kotlinx.android.synthetic.main.activity_user_profile.*

class UserProfileActivity : BaseMvpActivity<UserProfileView, UserProfilePresenter>(),
    UserProfileView {

    companion object {
        /**
         * The extra key "user_id" must match the key the presenter reads in loadUser, or the user
         * lookup gets a null id.
         */
        fun newIntent(context: Context, userId: String): Intent {
            val intent = Intent(context, UserProfileActivity::class.java)
            val args = Bundle()
            args.putString("user_id", userId)
            intent.putExtras(args)
            return intent
        }
    }

    override fun createPresenter(): UserProfilePresenter = UserProfilePresenter(this)

    private fun setCoverColor(color: Int) {
        coverColor.hierarchy.setPlaceholderImage(ColorDrawable(color))
    }

    override fun showIntroAudio(uri: Uri?) {
        // A non-null uri puts the bar into its idle play state. A null uri disables the bar and
        // shows a not-set label, so the toggle cannot start playback.
        if (uri != null) hideLoading() else with(roundedProgressBar) {
            setProgressText(getString(R.string.intro_not_set_for_play_btn))
            isEnabled = false
        }
    }

    override fun showAvatar(uri: Uri) {
        avatar.setImageURI(uri)
    }

    override fun showPhoto(uri: Uri) {
        cover.setImageURI(uri)
    }

    override fun showName(name: String) {
        this.name.text = name
    }

    // The first colour fills both the cover and the progress track background; the dark one
    // colours the progress fill.
    override fun showColors(colorRes: Int, darkColorRes: Int) {
        val color = getColorCompat(colorRes, this)
        val darkColor = getColorCompat(darkColorRes, this)
        setCoverColor(color)
        with(roundedProgressBar) {
            setProgressBackgroundColor(color)
            setProgressColor(darkColor)
        }
    }

    override fun showBio(profileText: String) {
        // A blank bio leaves whatever text the layout already holds.
        if (profileText.isNotBlank())
            this.profileText.text = profileText
    }

    override fun showCountryAndDistance(countryCode: String, distance: Float) {
        val format = LocaleNames.getCountryName(countryCode)
        // For example, a distance of 2.345 gives "<country> / 2.3 KM". Exactly 0, which the
        // presenter passes when the distance is missing, shows only the country name. The format
        // uses the default locale, so the decimal separator follows it.
        if (distance != 0f)
            this.distance.text = String.format("%s / %.1f KM", format, distance)
        else this.distance.text = format
    }

    override fun showAgeAndHoroscope(age: Int, horoscope: String) {
        // Localized horoscope name is looked up by resource name, e.g. "horoscope_<sign>"
        val horoscopeLocalized = if (horoscope.isNotEmpty()) {
            // getIdentifier returns 0 when no such string exists. That falls back to an empty
            // name, so only the age is shown.
            val resId = resources.getIdentifier("horoscope_$horoscope", "string", packageName)
            if (resId != 0) {getString(resId)}else{""}
        }else{
            ""
        }
        // For example, age 30 with a found sign name gives "30, <name>"; with no name it gives
        // just "30".
        if (horoscopeLocalized.isNotEmpty()) {
            ageWithHoroscope.text = String.format("%d, %s", age, horoscopeLocalized)
        } else {
            ageWithHoroscope.text = "$age"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.draralin.ui.user.profile.UserProfileActivity")
        super.onCreate(savedInstanceState)
        // Posting defers the expansion until after layout, so the close button has its real bounds
        // before its touch area grows by 64.
        container.post { close.expandTouchArea(64) }
        AppCompatResources.getDrawable(this, R.drawable.ic_cancel_white_32dp)?.let { close.background = it }
        close.setOnClickListener { finish() }

        // The presenter fills every profile field and the audio state from the user_id extra set
        // by newIntent.
        presenter.loadUser(intent)

        roundedProgressBar.setRound(DisplayUtils.dpToPx(roundedProgressBar.context, 20f))

        // The bar's checked state drives playback: checking starts or resumes the audio, and
        // unchecking pauses it.
        roundedProgressBar.setOnCheckListener { checked ->
            if (checked) {
                presenter.play()
            } else {
                presenter.pause()
            }
        }
    }

    override fun showProgressText(progressText: String) {
        roundedProgressBar.setProgressText(progressText)
    }

    override fun setProgress(progress: Float) {
        roundedProgressBar.setProgress(progress)
    }

    override fun hideLoading() {
        // The presenter also calls this on playback completion, so the bar returns to a play icon,
        // the intro label and zero progress.
        roundedProgressBar.showPlayIcon()
        roundedProgressBar.setProgressText(getString(R.string.intro))
        roundedProgressBar.setProgress(0f)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_profile
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.draralin.ui.user.profile.UserProfileActivity")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.draralin.ui.user.profile.UserProfileActivity")
        super.onStart()
    }
}
