/*
 * Drives an audio recording control: toggleRecording starts a recording into a fresh cache file
 * or, if one is running, stops it and passes it on. The injected AudioRecorder reports amplitude
 * and elapsed time through the listener callbacks, which the presenter formats for the
 * AudioRecorderView. Every stop path goes through createStopObservable, which saves the duration,
 * stops the recorder on an io thread and switches the view to idle. The status listener hears of
 * start, cancel and finish; with confirmBeforeSend set, a short recording raises a dialog whose
 * retry or send-anyway choice travels with the finish call.
 */
package com.draralin.ui.audio

import android.content.Context
import android.content.DialogInterface
import timber.log.Timber
import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.model.recorder.AudioRecorder
import com.draralin.model.recorder.RecorderProgressListener
import com.draralin.model.recorder.RecorderStateListener
import com.draralin.mvp.BasePresenter
import com.draralin.util.DialogFactory
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import javax.inject.Inject

class AudioRecorderPresenter(context: Context, recordSendConfirm: Boolean) : BasePresenter<AudioRecorderView>(context), RecorderProgressListener, RecorderStateListener {
  @Inject
  lateinit var audioRecorder: AudioRecorder
  private var statusListener: AudioRecorderFragment.RecorderStatusListener? = null
  private var recordingPath: String? = null
  private var sendConfirmRetry: Boolean? = null
  private var durationBeforeRetry: Float? = null
  private var duration = 0f
  private val confirmBeforeSend = recordSendConfirm
  private val locale = Locale.getDefault()

  init {
    // Fills the lateinit audioRecorder; this must happen before toggleRecording or any stop call
    // reads it.
    DraralinApplication.appComponent.inject(this)
  }

  fun toggleRecording() {
    if (audioRecorder.isRecording) {
      trySendAudio()
    } else {
      startRecording()
    }
  }

  private fun startRecording() {
    // Each start gets a new UUID-named path, so an earlier file is not reused;
    // notifyRecordingFinished later builds its File from this path.
    recordingPath = "${context.cacheDir}/${UUID.randomUUID()}.mp4"

    // When prepare fails, start is skipped by short-circuit; either failure shows a dialog whose
    // button calls stopRecording, and no listeners get attached.
    if (!audioRecorder.prepare(recordingPath!!) || !
        audioRecorder.start()) {
      DialogFactory.createMessageDialog(context, context.getString(R.string.unable_to_record_audio),
          DialogInterface.OnClickListener { _, _ -> stopRecording() }).show()
      return
    }

    audioRecorder.apply {
      progressListener = this@AudioRecorderPresenter
      stateListener = this@AudioRecorderPresenter
    }

    view.showRecording()
    statusListener?.onSendRequested()
  }

  fun stopRecording() {
    createStopObservable().subscribe()
  }

  /**
   * Nothing runs until subscribed; duration is read before stop, only the progress listener is
   * detached, and showIdle runs on the subscribing thread.
   */
  private fun createStopObservable() = Observable.fromCallable(Callable {
    duration = audioRecorder.duration
    audioRecorder.stop()
    audioRecorder.progressListener = null
  }).subscribeOn(Schedulers.io()).doOnSubscribe { view.showIdle() }

  fun setStatusListener(recorderStatusListener: AudioRecorderFragment.RecorderStatusListener) {
    statusListener = recorderStatusListener
  }

  /**
   * Divides the raw value by 15, e.g. 30 becomes 2.0.
   */
  override fun onAmplitudeChanged(amplitude: Int) = view.setAmplitude(amplitude / 15f)

  override fun onElapsedTimeChanged(elapsed: Int) {
    // Whole minutes plus zero-padded seconds: 75 gives "1:15", 5 gives "0:05".
    view.setProgressText("${elapsed / 60}:${String.format(locale, "%02d", (elapsed % 60))}")
  }

  fun discardRecording() {
    createStopObservable().doOnSubscribe { statusListener?.onCancelled() }.subscribe()
  }

  fun trySendAudio() {
    createStopObservable().observeOn(AndroidSchedulers.mainThread()).subscribe({
      // Runs on the main thread after the stop callable has finished, so duration here is the
      // stopped value.
      if (confirmBeforeSend && duration < 5) view.showTooShortDialog() else notifyRecordingFinished()
    }, { Timber.e(it) })
  }

  fun retryRecording() {
    statusListener?.onCancelled()
    // sendConfirmRetry is null until this or sendAnyway sets it; durationBeforeRetry keeps the
    // duration at this point.
    sendConfirmRetry = true
    durationBeforeRetry = duration
  }

  fun sendAnyway() {
    sendConfirmRetry = false
    notifyRecordingFinished()
  }

  private fun notifyRecordingFinished() {
    statusListener?.onRecordingFinished(File(recordingPath!!), duration, sendConfirmRetry, durationBeforeRetry)
  }
}
