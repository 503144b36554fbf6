/*
 * Screen operations the audio recorder presenter calls to reflect its state.
 */
package com.draralin.ui.audio

import com.draralin.mvp.MvpView

interface AudioRecorderView : MvpView {
  fun showRecording()
  fun showIdle()
  fun setProgressText(text: String)
  fun setAmplitude(amplitude: Float)
  fun showTooShortDialog()
}
