/*
 * Runs the first-recording screen. It hosts a recorder fragment with a guided tour over it and
 * shows a random tip from the presenter. It reacts to the recorder's callbacks: a send request
 * pops up a confirm dialog, and a cancel shrinks the dialog and counts another attempt. A finished
 * recording is tracked and handed to the presenter, which uploads it and then opens the main
 * screen. Skipping also opens the main screen, and the tip index stored on the hint and the
 * attempt count go with the skip and record events.
 */
package com.draralin.ui.register.record

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.audio.AudioRecorderFragment
import com.draralin.ui.main.MainActivity

import kotlinx.android.synthetic.main.activity_intro_audio.*

import java.io.File

import javax.inject.Inject

class IntroAudioActivity : BaseMvpActivity<IntroAudioView, IntroAudioPresenter>(), AudioRecorderFragment.RecorderStatusListener, IntroAudioView {

    @Inject lateinit var analyticsManager: AnalyticsManager
    /**
     * Set once in onCreate; when true, showDialogContainer never reveals the skip link.
     */
    private var isManGender: Boolean = false
    /**
     * Counts cancelled recordings, starting at zero, and is reported with the skip and record
     * events.
     */
    private var attempts: Int = 0
    private lateinit var introAudioTour: IntroAudioTour

    override fun getLayoutId(): Int = R.layout.activity_intro_audio

    override fun createPresenter(): IntroAudioPresenter = IntroAudioPresenter(this@IntroAudioActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before the tour is built, because the tour needs analyticsManager.
        DraralinApplication.appComponent.inject(this)

        introAudioTour = IntroAudioTour(this@IntroAudioActivity, analyticsManager)

        // The tour is passed as the record button helper, and confirmBeforeSend is set to true.
        val recorderFragment = AudioRecorderFragment.create(recordButtonHelper = introAudioTour, confirmBeforeSend = true)

        supportFragmentManager.beginTransaction()
                .add(R.id.container, recorderFragment)
                .commit()
        // Registers this activity for onSendRequested, onRecordingFinished and onCancelled.
        recorderFragment.setRecorderStatusListener(this)

        skip.setOnClickListener({
            openMainActivity()
            // hint.tag holds the tip index set by setHint, so the event records which tip was
            // showing.
            analyticsManager.track("Skip record first match", hashMapOf(
                    "tip" to hint.tag,
                    "attempts" to attempts
            ))
        })
        // ORs in the underline flag so the skip text's other paint flags are kept.
        skip.setPaintFlags(skip.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        // Reads the presenter's user, so attachView must already have loaded me here or the
        // lateinit access throws.
        isManGender = presenter.me.gender == MatchPreference.GENDER_MAN
        // The presenter answers by calling setHint with the chosen text and index.
        presenter.showCreateTips()
    }

    override fun onSendRequested() {
        // The pivot is recomputed from the current size each time, because width and height are
        // only known after layout.
        updateDialogPivot()
        showDialogContainer()
    }

    // Scale animations grow from / shrink to the bottom center of the dialog
    private fun updateDialogPivot() {
        dialogContainer.setPivotX(dialogContainer.getWidth() / 2f)
        dialogContainer.setPivotY(dialogContainer.getHeight().toFloat())
    }

    /**
     * Example: a recording confirmed after one retry sends send_confirm_retry = true and both
     * durations. When sendConfirmRetry is null, neither retry key is added.
     */
    override fun onRecordingFinished(audio: File, duration: Float, sendConfirmRetry: Boolean?, recordDurationBeforeRetry: Float?) {
        val props = hashMapOf<String, Any>(
                "tip" to hint.tag,
                "attempts" to attempts,
                "record_duration" to duration
        )
        if (sendConfirmRetry != null) {
            props["send_confirm_retry"] = sendConfirmRetry
            if (sendConfirmRetry) {
                // Precondition: when sendConfirmRetry is true, the recorder must pass a duration
                // here, or the !! throws.
                props["record_duration_before_retry"] = recordDurationBeforeRetry!!
            }
        }
        analyticsManager.track("Record first match", props)

        // The same props map is sent under a second event name.
        analyticsManager.track("Record match", props)
        // The presenter queues the file, uploads it, and opens the main screen when the upload
        // completes.
        presenter.updateProfileAudio(audio, duration)
    }

    override fun onCancelled() {
        attempts++
        updateDialogPivot()
        // Shrinks and fades the dialog toward its bottom center; showDialogContainer animates back
        // from these values.
        dialogContainer.animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f);
        audioRecorderHint.setText(R.string.recording_hint)
        // Skip stays hidden until showDialogContainer shows it again, and it does so only for
        // non-man users.
        skip.setVisibility(View.GONE);
    }

    override fun openMainActivity() {
        startActivity(Intent(this@IntroAudioActivity, MainActivity::class.java))
        // finish removes this screen so that back does not return to recording.
        finish()
    }

    fun showDialogContainer() {
        dialogContainer.setVisibility(View.VISIBLE)
        // Grows the dialog from scale 0 to full size and opacity; the pivot must be set first so
        // it opens from the bottom center.
        dialogContainer.animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1.0f)
        if (!isManGender) {
            skip.setVisibility(View.VISIBLE)
        }
    }

    override fun setHint(text: String, tip: Int) {
        hint.text = text
        // The tip index is kept as the view's tag so analytics can read it later.
        hint.tag = tip
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the tour overlay if it was started; otherwise cleanUp does nothing.
        introAudioTour.cleanUp()
    }
}
