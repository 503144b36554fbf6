/*
 * Drives the screen for hearing and answering a match with a recorded audio reply, acting as the
 * passive view of ReplyPresenter. onCreate hands the launch intent to the presenter and forwards
 * taps to it, and the presenter then calls the show and set methods to fill in the sender, avatar,
 * countdown, progress bar and reply state. Recording is handled by an AudioRecorderFragment whose
 * listener sends results back to the presenter along with a count of cancelled attempts. A
 * MatchReplyTour tutorial is shared with that fragment and is finished on back press and on
 * destroy. Closing the screen either returns a competition id as the activity result or goes
 * through confirmation dialogs.
 */
package com.draralin.ui.match.reply

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.CompoundButton

import cn.iwgang.countdownview.DynamicConfig

import com.afollestad.materialdialogs.MaterialDialog
import com.appodeal.ads.Appodeal
import com.draralin.R
import com.draralin.api.db.UserRecord
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.audio.AudioRecorderFragment
import com.draralin.ui.expandTouchArea
import com.draralin.ui.user.profile.UserProfileActivity

import timber.log.Timber

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_reply.*

class ReplyActivity : BaseMvpActivity<ReplyView, ReplyPresenter>(), ReplyView {
    // Built in onCreate before resolveIntent, because any view callback reached from there, such
    // as showAudioRecorder or showTutorialSteps, reads this lateinit field and would throw if it
    // were still unset.
    private lateinit var matchReplyTour: MatchReplyTour
    // Counts cancelled recordings on this screen instance and is passed with every send and
    // tracking call. It starts at 0 and, as a plain field, resets whenever the activity is
    // recreated.
    private var recordingCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        matchReplyTour = MatchReplyTour(this, presenter.analyticsManager)

        presenter.resolveIntent(intent)

        // Taps are only forwarded, and the presenter decides what each one does; the activity
        // keeps no playback state of its own.
        container.setOnClickListener { presenter.onCloseClicked() }

        replyContainer.setOnClickListener { presenter.onPlayClicked() }

        playIcon.setOnClickListener { presenter.togglePlayback() }
    }

    override fun createPresenter() = ReplyPresenter(this)

    override fun getLayoutId(): Int = R.layout.activity_reply

    // Does not call super, so the presenter decides whether to finish at once or show a close
    // dialog first.
    override fun onBackPressed() {
        matchReplyTour.finish(MatchReplyTour.FinishReason.Leave)
        presenter.onCloseClicked()
    }

    override fun showFromUser(fromUser: UserRecord) {
        // Posted so that the touch area is widened after the current layout pass, when the view
        // has its size.
        container.post { info.expandTouchArea(64) }
        info.setOnClickListener { startActivity(UserProfileActivity.newIntent(this@ReplyActivity, fromUser.id)) }
    }

    override fun showAudioRecorder() {
        audioRecorderDesc.visibility = View.VISIBLE
        fragmentContainer.visibility = View.VISIBLE

        // With confirmBeforeSend set, the fragment asks before sending, and it shares the same
        // tour object so the tutorial can follow the recording steps.
        val audioRecorderFragment = AudioRecorderFragment.create(replyTour = matchReplyTour, confirmBeforeSend = true)
        audioRecorderFragment.setRecorderStatusListener(object : AudioRecorderFragment.RecorderStatusListener {
            override fun onSendRequested() {
                audioRecorderDesc.visibility = View.VISIBLE
                // Tracks only the request, with length 0 and no background or pitch; the real
                // values arrive later in onRecordingFinished.
                presenter.trackReplyMatch(0f, recordingCount, null, null)
            }

            override fun onRecordingFinished(file: File, length: Float, background: Boolean?, pitch: Float?) {
                presenter.sendCompetitionAudio(file, length, recordingCount, background, pitch)
            }

            override fun onCancelled() {
                audioRecorderDesc.visibility = View.GONE
                // Each cancel bumps the count, so after two cancelled tries the next send reports
                // recordingCount 2.
                recordingCount++
            }
        })

        // Uses replace rather than add, so calling this again swaps the fragment instead of
        // stacking a second recorder.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, audioRecorderFragment).commit()
    }

    override fun showNameAndAge(name: String, age: String) {
        nameAndAge.text = "$name, $age"
    }

    override fun showCountdown(timeMillis: Long) {
        // A negative time hides the timer. INVISIBLE keeps its layout space, so nearby views do
        // not shift.
        if (timeMillis < 0L) {
            countdownPrefix.visibility = View.INVISIBLE
            countdown.visibility = View.INVISIBLE
        } else {
            // Text turns red once five minutes or less remain
            val textColor = if (timeMillis > TimeUnit.MINUTES.toMillis(5)) Color.WHITE else Color.RED
            // Above one hour the timer shows hours and minutes; otherwise it shows minutes and
            // seconds. For example, 90 minutes gives white hours and minutes, while 3 minutes
            // gives red minutes and seconds. Exactly one hour counts as not full and shows
            // seconds.
            val fullTime = timeMillis > TimeUnit.HOURS.toMillis(1)
            val config = DynamicConfig.Builder().setTimeTextColor(textColor).setSuffixTextColor(textColor).setShowHour(fullTime).setShowSecond(!fullTime).setShowMinute(true).setShowDay(false).build()
            countdownPrefix.setTextColor(textColor)
            // The display config is applied before start, so the first tick already uses the
            // chosen colour and units.
            countdown.dynamicShow(config)
            countdown.start(timeMillis)
            countdownPrefix.visibility = View.VISIBLE
            countdown.visibility = View.VISIBLE
        }
    }

    override fun showProgressText(text: String) {
        progressText.text = text
    }

    override fun showAvatar(uri: Uri) {
        avatar.setImageURI(uri)
    }

    override fun setProgress(progress: Float) {
        progressBar.setProgress(progress)
    }

    override fun setProgressBackgroundColor(color: Int) {
        progressBar.setBackgroundPaintColor(color)
    }

    override fun setProgressColor(color: Int) {
        progressBar.setProgressPaintColor(color)
    }

    override fun setPlayIconColor(color: Int) {
        playIcon.hierarchy.setPlaceholderImage(color)
    }

    override fun setUnreadVisible(visible: Boolean) {
        unreadTag.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setReplyNowActive(active: Boolean) {
        // Active shows black text with a black mic icon; inactive shows grey text with a grey
        // icon.
        replyNowText.setTextColor(ContextCompat.getColor(this, if (active) android.R.color.black else R.color.colorGrayText))
        replyNowIcon.setImageResource(if (active) R.drawable.vector_mic_black_16w_24h else R.drawable.vector_mic_gray_16w_24h)
    }

    override fun showGameOver() {
        replyNowText.setTextColor(ContextCompat.getColor(this, R.color.colorGrayText))
        replyNowText.setText(R.string.game_over)
        replyNowIcon.visibility = View.GONE
    }

    override fun isInterstitialAdLoaded(): Boolean {
        // Only checks whether an interstitial is ready and never shows one, so the caller decides
        // what to do with the answer.
        val loaded = Appodeal.isLoaded(Appodeal.INTERSTITIAL)
        Timber.d("showInterstitialAd - loaded:%s", loaded)
        return loaded
    }

    override fun finishWithCompetition(competitionId: String) {
        val resultIntent = Intent()
        resultIntent.putExtra("competition_id", competitionId)
        // The tutorial flag is read at the moment of finishing, so the caller learns whether the
        // tour was still running.
        if (matchReplyTour.isActive) {
            resultIntent.putExtra("from_tutor", true)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun showTutorialSteps() {
        matchReplyTour.start(playIcon, avatar, replyContainer, fragmentContainer, fragmentContainer)
    }

    override fun stopTutorial() {
        matchReplyTour.showTourPlayingIfNeeded()
    }

    override fun setTutorialActive(active: Boolean) {
        matchReplyTour.showTourGameOverIfNeeded(active)
    }

    override fun dismissTutorial() {
        matchReplyTour.showTourReplayIfNeeded()
    }

    override fun showMatchCloseDialog() {
        // Captured by the button callbacks and updated by the checkbox. The preference is saved
        // only after a button is pressed, so dismissing the dialog any other way saves nothing.
        var skipNextTime = false
        MaterialDialog.Builder(this).iconRes(R.drawable.ic_warning_black_48dp).limitIconToDefaultSize()
                .title(R.string.confirm_match_close_will_delete_title)
                .content(R.string.confirm_match_close_will_delete)
                .positiveText(R.string.confirm_match_close_will_delete_opt2)
                .negativeText(R.string.confirm_match_close_will_delete_opt1)
                .onPositive(MaterialDialog.SingleButtonCallback { materialDialog, dialogAction ->
                    materialDialog.dismiss()
                    // The positive button closes the match before the skip choice is saved, while
                    // the negative button below only dismisses the dialog.
                    presenter.closeMatch(true)
                    if (skipNextTime) {
                        presenter.setSkipCloseConfirm()
                    }
                })
                .onNegative(MaterialDialog.SingleButtonCallback { materialDialog, dialogAction ->
                    materialDialog.dismiss()
                    if (skipNextTime) {
                        presenter.setSkipCloseConfirm()
                    }
                })
                .checkBoxPromptRes(R.string.confirm_dialog_never_show_again, false,
                        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                            skipNextTime = isChecked
                        })
                .show()
    }

    // Follows the same flow as showMatchCloseDialog but stores the choice under a separate
    // game-over setting.
    override fun showGameOverCloseDialog() {
        var skipNextTime = false
        MaterialDialog.Builder(this).iconRes(R.drawable.ic_warning_black_48dp).limitIconToDefaultSize()
                .title(R.string.confirm_gameover_match_close_will_delete_title)
                .content(R.string.confirm_gameover_match_close_will_delete)
                .positiveText(R.string.confirm)
                .negativeText(R.string.confirm_gameover_match_close_will_delete_opt1)
                .onPositive(MaterialDialog.SingleButtonCallback { materialDialog, dialogAction ->
                    materialDialog.dismiss()
                    presenter.closeMatch(true)
                    if (skipNextTime) {
                        presenter.setSkipGameoverCloseConfirm()
                    }
                })
                .onNegative(MaterialDialog.SingleButtonCallback { materialDialog, dialogAction ->
                    materialDialog.dismiss()
                    if (skipNextTime) {
                        presenter.setSkipGameoverCloseConfirm()
                    }
                })
                .checkBoxPromptRes(R.string.confirm_dialog_never_show_again, false,
                        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                            skipNextTime = isChecked
                        })
                .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including right after onBackPressed has already finished the tour
        // with Leave.
        matchReplyTour.finish(MatchReplyTour.FinishReason.Completed)
    }

    companion object {
        /**
         * onCreate passes the intent built here straight to presenter.resolveIntent, which
         * receives both of these extras.
         */
        fun createIntent(context: Context, matchId: String, openSource: String): Intent {
            val intent = Intent(context, ReplyActivity::class.java)
            val extras = Bundle()
            extras.putString("match_id", matchId)
            extras.putString("open_source", openSource)
            intent.putExtras(extras)
            return intent
        }
    }
}
