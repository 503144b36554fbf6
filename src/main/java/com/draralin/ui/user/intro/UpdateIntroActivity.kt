/*
 * Hosts an audio recorder fragment for recording a new intro and hands each finished recording to
 * UpdateIntroPresenter. The fragment reports back through RecorderStatusListener. A send request
 * shows the hint text and a cancel hides it again. A finished recording goes to the presenter,
 * which saves it and closes the screen.
 */
package com.draralin.ui.user.intro

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.draralin.R
import com.draralin.R.id as ViewIds
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.audio.AudioRecorderFragment
import java.io.File

class UpdateIntroActivity : BaseMvpActivity<UpdateIntroView, UpdateIntroPresenter>(), UpdateIntroView,
    AudioRecorderFragment.RecorderStatusListener {

  override fun createPresenter(): UpdateIntroPresenter {
    return UpdateIntroPresenter(this)
  }

  override fun getLayoutId(): Int {
    return R.layout.activity_update_intro
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setupToolbar()
    addRecorderFragment()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The up arrow closes the screen, but the call still falls through to the superclass.
    if (item.itemId == android.R.id.home) finish()
    return super.onOptionsItemSelected(item)
  }

  private fun addRecorderFragment() {
    // The listener is set on the instance right after commit. Because commit only schedules the
    // transaction, the fragment may not be attached yet, but the reference is already in place
    // when it starts reporting.
    val recorder = AudioRecorderFragment.create()
    supportFragmentManager.beginTransaction()
        .replace(R.id.recorderContainer, recorder)
        .commit()
    recorder.setRecorderStatusListener(this)
  }

  private fun setupToolbar() {
    setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    setTitle(R.string.update_intro)
  }

  override fun onSendRequested() {
    findViewById<TextView>(ViewIds.hint).visibility = View.VISIBLE
  }

  /**
   * Only the file and duration are passed on; the two retry arguments are ignored here.
   */
  override fun onRecordingFinished(audio: File, duration: Float, sendConfirmRetry: Boolean?, durationBeforeRetry: Float?) {
    presenter.submitIntro(audio, duration)
  }

  override fun onCancelled() {
    findViewById<TextView>(ViewIds.hint).visibility = View.GONE
  }
}
