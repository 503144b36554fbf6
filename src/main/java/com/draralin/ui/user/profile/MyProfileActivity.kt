/*
 * Shows the current user's profile and a round progress control for playing their recorded intro.
 * The activity only draws what MyProfilePresenter sends it. The presenter reads the stored user on
 * every resume and drives playback, feeding progress back through setProgress and setProgressText.
 * Pausing the screen stops playback, and the edit button opens EditProfileActivity.
 */
package com.draralin.ui.user.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.draralin.R
import com.draralin.R.id as ViewIds
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.user.edit.EditProfileActivity
import com.draralin.ui.widgets.RoundedProgressBar
import com.draralin.util.DisplayUtils
import timber.log.Timber

class MyProfileActivity : BaseMvpActivity<MyProfileView, MyProfilePresenter>(), MyProfileView {

  override fun createPresenter(): MyProfilePresenter {
    return MyProfilePresenter(this)
  }

  override fun getLayoutId(): Int {
    return R.layout.activity_my_profile
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setUpToolbar()
    setUpProgressBar()

    val editButton = findViewById<Button>(ViewIds.editProfile)
    editButton.setOnClickListener {
      val intent = Intent(this@MyProfileActivity, EditProfileActivity::class.java)
      startActivity(intent)
    }
  }

  override fun onPause() {
    super.onPause()
    Timber.d("Profile pause")
    // Playback does not continue behind other screens. onResume then rebinds the profile, which
    // also resets the progress control.
    presenter.stopAudio()
  }

  override fun onResume() {
    super.onResume()
    Timber.d("Profile resume")
    // Reloading on every resume, not only in onCreate, makes changes saved in EditProfileActivity
    // show once the user comes back here.
    presenter.loadProfile()
  }

  private fun setUpProgressBar() {
    val progressBar = findViewById<RoundedProgressBar>(ViewIds.roundedProgressBar)
    // The corner radius is given in dp and converted to pixels for this screen's density.
    progressBar.setRound(DisplayUtils.dpToPx(this, 19.5f))
    progressBar.setProgressText(getString(R.string.intro))
    // Checked means play or resume, unchecked means pause.
    progressBar.setOnCheckListener { isCheck ->
      if (isCheck) {
        presenter.playAudio()
      } else {
        presenter.pauseAudio()
      }
    }
  }

  private fun setUpToolbar() {
    setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
    // Clears the title so the toolbar shows no text next to the up arrow.
    title = ""
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) finish()
    return super.onOptionsItemSelected(item)
  }

  override fun setAvatar(avatarUrl: String) {
    val uri = Uri.parse(avatarUrl)
    findViewById<SimpleDraweeView>(ViewIds.userAvatar).setImageURI(uri)
    findViewById<SimpleDraweeView>(ViewIds.avatarCover).setImageURI(uri)
  }

  override fun setNameAndAge(name: String, age: String) {
    val nameAndAge = findViewById<TextView>(ViewIds.nameAndAge)
    // Joins name and age as "Name, 29", and the age arrives already formatted as text.
    nameAndAge.text = String.format("%s, %s", name, age)
  }

  override fun setProfileText(profileText: String) {
    val profile = findViewById<TextView>(ViewIds.profileText)
    profile.text = profileText
  }

  override fun setProgressText(text: String) {
    findViewById<RoundedProgressBar>(ViewIds.roundedProgressBar).setProgressText(text)
  }

  override fun setProgress(progress: Float) {
    findViewById<RoundedProgressBar>(ViewIds.roundedProgressBar).setProgress(progress)
  }

  override fun setProgressVisible(visible: Boolean) {
    val v = findViewById<RoundedProgressBar>(ViewIds.roundedProgressBar)
    v.visibility = if (visible) View.VISIBLE else View.GONE
  }

  override fun resetProgress() {
    // Puts the control back into the same state setUpProgressBar leaves it in: play icon, the
    // intro label and zero progress.
    findViewById<RoundedProgressBar>(ViewIds.roundedProgressBar).showPlayIcon()
    findViewById<RoundedProgressBar>(ViewIds.roundedProgressBar).setProgressText(getString(R.string.intro))
    findViewById<RoundedProgressBar>(ViewIds.roundedProgressBar).setProgress(0f)
  }
}
