/*
 * Fragment that runs an audio recording screen with record, cancel and send buttons, a waveform
 * and a progress label, and hands every button press to its presenter. The presenter drives the UI
 * back through the AudioRecorderView methods here, switching between the recording and idle
 * layouts, feeding amplitudes and time text, and asking for the too-short dialog. create() must
 * set the tour helpers and confirmBeforeSend before the presenter is built. A status listener
 * given before the presenter exists is held and passed on when the presenter is created. The
 * microphone permission observable is built in onActivityCreated and checked on each record press.
 */
package com.draralin.ui.audio

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator

import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding2.view.RxView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.draralin.R
import com.draralin.mvp.BaseMvpFragment
import com.draralin.ui.createConfirmDialog
import com.draralin.ui.getColorCompat
import com.draralin.ui.match.reply.MatchReplyTour
import com.draralin.ui.register.record.IntroAudioTour
import com.draralin.util.DisplayUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_audio_recorder.*

import timber.log.Timber

import java.io.File
import java.util.concurrent.TimeUnit

class AudioRecorderFragment : BaseMvpFragment<AudioRecorderView, AudioRecorderPresenter>(), AudioRecorderView {

    /**
     * Holds a listener set before the presenter exists; createPresenter hands it over.
     */
    private var statusListener: RecorderStatusListener? = null
    /**
     * Latest amplitude animation, kept so the next setAmplitude can cancel it and onDestroy can
     * stop it.
     */
    private var amplitudeAnimator: ValueAnimator? = null
    /**
     * Assigned in onActivityCreated; a record click before that would hit an uninitialized
     * lateinit.
     */
    private lateinit var recordGrant: Observable<Boolean>
    private var replyTour: MatchReplyTour? = null
    private var recordButtonHelper: IntroAudioTour? = null
    /**
     * Defaults to false unless create() sets it.
     */
    private var confirmBeforeSend: Boolean = false

    override fun createPresenter(): AudioRecorderPresenter {
        // confirmBeforeSend must already be set by create() when this runs, because the presenter
        // receives it only once, here.
        return AudioRecorderPresenter(context!!, confirmBeforeSend).apply {
            statusListener?.let { setStatusListener(it) }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_audio_recorder
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState)
                .also { view ->
                    // The record button hint is only shown when the reply tour did not take over
                    if (replyTour?.showTourRecordIfNeeded(view.findViewById(R.id.record)) != true) {
                        recordButtonHelper?.show(view.findViewById(R.id.record))
                    }
                }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // throttleFirst drops clicks within 500 ms of the last accepted one, so taps at 0 ms and
        // 300 ms toggle only once.
        RxView.clicks(record)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Each click subscribes to the permission observable again, and the filter
                    // drops a denied result, so recording toggles only when RECORD_AUDIO is
                    // granted.
                    recordGrant.filter { it }.subscribe({
                        // Removes the intro hint once the user actually starts using the button.
                        recordButtonHelper?.cleanUp()
                        presenter.toggleRecording()
                    }, Timber::e)
                }, Timber::e)

        RxView.clicks(cancel)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    presenter.discardRecording()
                }, Timber::e)

        RxView.clicks(send)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    presenter.trySendAudio()
                }, Timber::e)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Needs the activity attached, which is why this is not done in onViewCreated.
        recordGrant = RxPermissions(activity!!).request(Manifest.permission.RECORD_AUDIO)
    }

    override fun onPause() {
        super.onPause()
        // Called on every pause, whether or not a recording is running.
        presenter.stopRecording()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running animation so its update listener no longer reaches waveView after
        // destruction.
        amplitudeAnimator?.let {
            it.cancel()
            this@AudioRecorderFragment.amplitudeAnimator = null
        }
    }

    override fun showRecording() {
        waveView.visibility = View.VISIBLE
        // Cancelling first matters: a cancelled showIdle animation fires its cancel listener,
        // which sets views to GONE, so visibility is restored only after these calls.
        cancel.animate().cancel()
        send.animate().cancel()
        cancel.visibility = View.VISIBLE
        send.visibility = View.VISIBLE
        progressText.visibility = View.VISIBLE
        cancel.alpha = 0f
        send.alpha = 0f
        send.isEnabled = true
        cancel.isEnabled = true

        // setListener(null) removes the listener left by showIdle, which would otherwise hide the
        // buttons when this fade-in ends. Send slides 88 dp right and cancel 88 dp left from alpha
        // 0 to 1.
        send.animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .alpha(1f)
                .translationX(DisplayUtils.dpToPx(context, 88f).toFloat())
                .setListener(null)
        cancel.animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .alpha(1f)
                .translationX(-DisplayUtils.dpToPx(context, 88f).toFloat())
                .setListener(null)

        // Resource 0 clears the mic icon, leaving only the recording tint.
        record.setImageResource(0)

        record.backgroundTintList = ColorStateList.valueOf(getColorCompat(R.color.colorRecording, context!!))
        replyTour?.showTourSendIfNeeded()
    }

    override fun setAmplitude(amplitude: Float) {
        amplitudeAnimator?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }
        // Animates from the wave's current amplitude to the new one over 200 ms, e.g. 0.2 to 0.8,
        // so level changes look smooth instead of jumping.
        ValueAnimator.ofFloat(waveView.currentAmplitude, amplitude).apply {
            duration = 200
            interpolator = AccelerateInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Float
                waveView.updateAmplitude(value)
            }
        }.also {
            it.start()
            amplitudeAnimator = it
        }
    }

    override fun setProgressText(time: String) {
        // Safe call, since the synthetic view can be null once the view is gone.
        progressText?.text = time
    }

    override fun showIdle() {
        waveView.visibility = View.GONE
        progressText.visibility = View.GONE
        cancel.animate().cancel()
        send.animate().cancel()
        cancel.alpha = 1f
        send.alpha = 1f
        // Reverses showRecording: fades to alpha 0 and slides back to translation 0. The button is
        // disabled as soon as the fade starts and goes GONE when it ends, so it cannot be tapped
        // while fading.
        send.animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .alpha(0f)
                .translationX(0f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animator: Animator) {
                        send?.visibility = View.GONE
                    }

                    override fun onAnimationStart(animator: Animator) {
                        send?.isEnabled = false
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        send?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                    }
                })
        cancel.animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .alpha(0f)
                .translationX(0f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animator: Animator) {
                        send?.visibility = View.GONE
                    }

                    override fun onAnimationStart(animator: Animator) {
                        cancel?.isEnabled = false
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        cancel?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                    }
                })

        // Restores the mic icon and primary tint that showRecording replaced.
        record.setImageResource(R.drawable.ic_mic_white_24dp)

        record.backgroundTintList = ColorStateList.valueOf(getColorCompat(R.color.colorPrimary, context!!))
        // The boolean result is ignored here, unlike in onCreateView.
        replyTour?.showTourRecordIfNeeded(record)
    }

    fun setRecorderStatusListener(recorderStatusListener: RecorderStatusListener) {
        // If the presenter already exists the listener goes straight to it; otherwise it is stored
        // for createPresenter.
        presenter?.let {
            it.setStatusListener(recorderStatusListener)
        } ?: let {
            statusListener = recorderStatusListener
        }
    }

    /**
     * Callbacks for outside code about the recording result and user actions; the retry-related
     * arguments are nullable.
     */
    interface RecorderStatusListener {
        fun onRecordingFinished(file: File, duration: Float, sendConfirmRetry: Boolean?, durationBeforeRetry: Float?)
        fun onCancelled()
        fun onSendRequested()
    }

    /**
     * Shown when the recording is too short: the positive option records again, the negative sends
     * the short clip as it is.
     */
    override fun showTooShortDialog() {
        activity!!.createConfirmDialog(R.string.record_send_too_short_confirm_title, null, R.string.record_send_too_short_confirm_opt1, R.string.record_send_too_short_confirm_opt2, R.drawable.ic_looks_5)
                .content(R.string.record_send_too_short_confirm_text, true)
                .cancelable(true)
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                    presenter.retryRecording()
                })
                .onNegative(MaterialDialog.SingleButtonCallback { dialog, which ->
                    presenter.sendAnyway()
                })
                .cancelListener(DialogInterface.OnCancelListener {
                    // Dismissing the dialog without choosing an option is handled the same way as
                    // the option that calls retryRecording.
                    presenter.retryRecording()
                })
                .show()
    }

    companion object {
        /**
         * The values are plain fields, not fragment arguments, so they exist only on the instance
         * built here and must be set before the presenter is created.
         */
        fun create(replyTour: MatchReplyTour? = null, recordButtonHelper: IntroAudioTour? = null, confirmBeforeSend: Boolean = false) = AudioRecorderFragment().also {
            it.replyTour = replyTour
            it.recordButtonHelper = recordButtonHelper
            it.confirmBeforeSend = confirmBeforeSend
        }
    }
}
