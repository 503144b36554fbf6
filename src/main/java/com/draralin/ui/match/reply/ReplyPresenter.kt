/*
 * Drives the screen where the user plays a received audio match and then replies to it by
 * recording. resolveIntent must run first: it loads the match, counting the open in retryCount,
 * builds the interstitial ad helper and registers a Realm listener that rebinds the view whenever
 * the match changes. Playback goes from togglePlayback into AudioPlayer, whose progress,
 * completion and error callbacks come back here to update the view and archive the match once. A
 * reply is uploaded with retry; on success the competition is saved and the match closed. Starting
 * playback and leaving the screen can both be deferred behind an Appodeal interstitial whose close
 * callback performs the deferred action.
 */
package com.draralin.ui.match.reply

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.abtest.AbTestManager
import com.draralin.ad.MatchPlayInterstitialAd
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.competition.CompetitionApi
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.match.Status
import com.draralin.api.exception.DraralinRestfulException
import com.draralin.api.json.competition.api.CreateCompetition
import com.draralin.api.json.content.AudioContent
import com.draralin.api.json.content.AudioContentVisitor
import com.draralin.api.json.content.ContentFactory
import com.draralin.api.json.content.ContentMeta
import com.draralin.api.match.MatchDao
import com.draralin.api.retry.retry
import com.draralin.api.time.now
import com.draralin.api.user.UserRepository
import com.draralin.model.PreferenceStore
import com.draralin.model.player.AudioPlayer
import com.draralin.mvp.BasePresenter
import com.draralin.common.getStringResourceId
import com.draralin.ui.compose.compose
import com.draralin.ui.getColorCompat
import com.draralin.util.formatYearsSince
import com.draralin.util.getDarkRandomColor
import com.draralin.util.getRandomColor
import com.draralin.util.DurationFormatter
import io.realm.RealmChangeListener
import timber.log.Timber
import java.io.File
import javax.inject.Inject

/**
 * Implements both AudioPlayer listener interfaces so it can pass itself to setProgressListener and
 * play, and receive onProgress, onCompletion and onError.
 */
class ReplyPresenter(context: Context) :
    BasePresenter<ReplyView>(context),
    AudioPlayer.ErrorListener,
    AudioPlayer.ProgressListener {

    init {
        // Fills the @Inject fields during construction, so they are ready before any other method
        // is called.
        DraralinApplication.appComponent.inject(this)
    }

    @Inject lateinit var matchManager: MatchDao
    @Inject lateinit var audioPlayer: AudioPlayer
    @Inject lateinit var competitionManager: CompetitionApi
    @Inject lateinit var sharedPreference: PreferenceStore
    @Inject lateinit var analyticsManager: AnalyticsManager
    @Inject lateinit var userManager: UserRepository
    @Inject lateinit var abTestManager: AbTestManager

    /**
     * Used by nearly every method, so calling anything before resolveIntent fails with an
     * uninitialized lateinit property.
     */
    private lateinit var match: MatchRecord
    /**
     * Rebuilt on every bindMatch; each visitor call below does nothing while it is null or the
     * content is not audio.
     */
    private var contentMeta: ContentMeta? = null
    private var fromMatchList: Boolean = false
    /**
     * Needs both the loaded match and the view, so it is created in resolveIntent after the match.
     */
    private lateinit var ad: MatchPlayInterstitialAd
    private lateinit var openSource: String

    /**
     * Both extras are required: missing extras, a missing open_source or a missing match_id throw
     * at the !! operators.
     */
    fun resolveIntent(intent: Intent) {
        val matchId = intent.extras!!.getString("match_id")
        openSource = intent.extras!!.getString("open_source")!!
        fromMatchList = openSource == "MatchListTour"

        if (fromMatchList) {
            view.showTutorialSteps()
        }

        // Each opening of the screen adds one to retryCount; trackOpenMatch later reports that
        // count as attempts.
        match = matchManager.withMatch(realm, matchId!!) {
            it.retryCount += 1
        }

        ad = MatchPlayInterstitialAd(fromMatchList, sharedPreference, analyticsManager, abTestManager, match, view)

        // Rebinds on every Realm change to the match; the direct bindMatch call below covers the
        // state as it is now.
        match.addChangeListener(RealmChangeListener<MatchRecord> {
            bindMatch()
        })
        bindMatch()

        analyticsManager.incrementSuperProperty(trackMatchOpenCount)
        analyticsManager.track("Open inbox match")
    }

    /** The main thread's Realm outlives this screen: the match's listener must not reach a detached view. */
    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        match.removeAllChangeListeners()
    }

    /**
     * Runs again on every Realm change, so it must stay idempotent: it resets the view fields,
     * contentMeta and progressThreshold each time.
     */
    private fun bindMatch() {
        val sender = match.user

        view.showFromUser(sender)
        view.showNameAndAge(sender.name, formatYearsSince(sender.birthYear))
        view.showAvatar(sender.avatarUri)

        // Both colours are derived from sender.id, so they vary by sender and not by call.
        val avatarColor = getRandomColor(sender.id)
        view.setProgressBackgroundColor(getColorCompat(avatarColor, context))

        view.setProgressColor(getColorCompat(getDarkRandomColor(sender.id), context))

        // Zero when competitionQuota is 0; otherwise the milliseconds left until expiry, e.g. an
        // expiry 30_000 ms after now gives 30_000, and it turns negative once that time has
        // passed.
        val countdown = if (match.competitionQuota == 0) 0L else match.retrieveExpireMillis() - now().time
        view.showCountdown(countdown)
        view.setUnreadVisible(match.readByMeAt == null)

        // An ended match shows game over instead; otherwise replying is enabled only after the
        // match has been read (readByMeAt set).
        if (match.isEnded) {
            view.showGameOver()
        } else {
            view.setReplyNowActive(match.readByMeAt != null)
        }

        contentMeta = ContentFactory.getContent(match.subtype, match.content)

        contentMeta?.acceptVisitor(object : AudioContentVisitor {
            override fun processAudioContent(audioContent: AudioContent) {
                // Fraction of the clip that must be passed before onProgress archives the match: a
                // length of 40 gives 0.25. With a length of 10 or less the threshold is 1 or more
                // and is never exceeded, so only onCompletion archives.
                progressThreshold = 10F / audioContent.audioLength
                view.showProgressText(DurationFormatter.format(audioContent.audioLength))
            }
        })

    }

    /**
     * Three states in order: a paused player resumes, a playing one pauses, and anything else
     * starts the clip from the beginning.
     */
    fun togglePlayback() {
        if (audioPlayer.isPaused) {
            audioPlayer.resume()
            // Re-registers this presenter on resume so progress updates keep arriving.
            audioPlayer.setProgressListener(this)
            view.setPlayIconColor(R.drawable.ic_pause_white_30dp)
        } else if (audioPlayer.isPlaying) {
            audioPlayer.pause()
            view.setPlayIconColor(R.drawable.ic_play_arrow_white_30dp)
        } else {
            // A fresh start only happens for audio content; other content types leave the button
            // without effect.
            contentMeta?.acceptVisitor(object : AudioContentVisitor {
                override fun processAudioContent(audioContent: AudioContent) {
                    // Criteria are refreshed before the "Before" timing check so that check sees
                    // the current match state.
                    ad.updateCriteria()

                    if (ad.shouldDisplayForTiming("Before")) {
                        // Records when a reply-screen ad was last set up.
                        ad.sharedPreference.putLong("last_reply_match_ad_time", System.currentTimeMillis())
                        Timber.d("setAdForRegularMatchPlayCallbacks")
                        // Playback starts once the interstitial is closed
                        Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                            // Set on click so onInterstitialClosed skips the "Closed" event after
                            // a click.
                            private var clicked = false

                            override fun onInterstitialLoaded(isPrecache: Boolean) {
                                Timber.d("Appodeal onInterstitialLoaded:%s", isPrecache)
                            }

                            override fun onInterstitialShown() {
                                Timber.d("Appodeal onInterstitialShown")
                                ad.trackAdEvent("Shown")
                            }

                            override fun onInterstitialClicked() {
                                clicked = true
                                Timber.d("Appodeal onInterstitialClicked")
                                ad.trackAdEvent("Clicked")
                            }

                            override fun onInterstitialFailedToLoad() {
                                Timber.d("Appodeal onInterstitialFailedToLoad")
                            }

                            override fun onInterstitialClosed() {
                                Timber.d("Appodeal onInterstitialClosed")
                                if (!clicked) {
                                    ad.trackAdEvent("Closed")
                                }
                                // Marks the criteria as not met, so the same presenter does not
                                // offer this ad again.
                                ad.criteriaMeet = MatchPlayInterstitialAd.DisplayAdCriteriaMeet.NotMeet
                                audioPlayer.setProgressListener(this@ReplyPresenter)
                                // Same start sequence as below, run only when the ad closes.
                                audioPlayer.play(Uri.parse(audioContent.audioUrl), this@ReplyPresenter)
                                view.stopTutorial()
                                view.setPlayIconColor(R.drawable.ic_pause_white_30dp)
                                matchManager.resetMatch(match.matchId)

                                trackPlayMatch()
                            }
                        })
                        // When the view reports a loaded interstitial, playback is left to
                        // onInterstitialClosed; otherwise the code falls through and plays at
                        // once.
                        if (ad.view.isInterstitialAdLoaded()) {
                            return
                        }
                    }
                    // Immediate start used when no ad applies or none is loaded.
                    audioPlayer.setProgressListener(this@ReplyPresenter)
                    audioPlayer.play(Uri.parse(audioContent.audioUrl), this@ReplyPresenter)
                    view.stopTutorial()
                    view.setPlayIconColor(R.drawable.ic_pause_white_30dp)
                    matchManager.resetMatch(match.matchId)

                    trackPlayMatch()
                }
            })
        }
    }

    /**
     * duration stays 0 unless the content is audio. The since value divides the difference from
     * dispatchedAt by 1000, e.g. 90_000 gives 90, and attempts is reported from skipCount.
     */
    private fun trackPlayMatch() {
        var duration = 0F
        contentMeta?.acceptVisitor(object: AudioContentVisitor {
            override fun processAudioContent(audioContent: AudioContent) {
                duration = audioContent.audioLength
            }
        })

        val paramMap = hashMapOf(
            playMatchSinceMatch to (now().time - match.dispatchedAt) / 1000,
            playMatchStatus to match.status,
            playMatchCompetitionCount to match.competitionCount,
            playMatchId to match.matchId,
            playMatchDuration to duration,
            playMatchAttempts to match.skipCount
        )

        analyticsManager.track(playMatchEvent, paramMap)
    }

    /**
     * The player reports progress as a fraction from 0 to 1; the view bar takes it unchanged.
     */
    override fun onProgress(progress0_1: Float) {
        view.setProgress(progress0_1)

        // Checked on every tick; markMatchViewed ignores repeated calls, so the match is archived
        // only once.
        if (progress0_1 > progressThreshold) {
            markMatchViewed()
        }
        contentMeta?.acceptVisitor(object : AudioContentVisitor {
            override fun processAudioContent(audioContent: AudioContent) {
                // Elapsed time is length times fraction, e.g. 40 × 0.5 gives 20.
                val playbackDurationBefore = audioContent.audioLength * progress0_1
                view.showProgressText(DurationFormatter.format(playbackDurationBefore))
            }
        })
    }

    /**
     * Kept per presenter, so Realm rebinds or repeated ticks cannot archive the same match twice.
     */
    private var matchViewSent = false
    /**
     * Archives only an unread match that has not already been archived here; returns whether it
     * did, though no caller uses the result.
     */
    private fun markMatchViewed(): Boolean {
        if (!matchViewSent && match.readByMeAt == null) {
            matchViewSent = true
            matchManager.archiveMatch(match.matchId)
            return true
        }

        return false
    }

    /**
     * Also archives here, which covers clips whose threshold onProgress can never exceed.
     */
    override fun onCompletion() {
        view.setProgress(1F)
        updatePlayback()
        markMatchViewed()
    }

    /**
     * Restores the idle state: full clip length as text and the play icon. On error the tutorial
     * is dismissed; otherwise it is active only when the match has ended.
     */
    private fun updatePlayback(error: Boolean = false) {
        if (error) {
            view.dismissTutorial()
        } else {
            view.setTutorialActive(match.isEnded)
        }

        contentMeta?.acceptVisitor(object : AudioContentVisitor {
            override fun processAudioContent(audioContent: AudioContent) {
                view.showProgressText(DurationFormatter.format(audioContent.audioLength))
                view.setPlayIconColor(R.drawable.ic_play_arrow_white_30dp)
            }
        })
    }

    /**
     * Uploads the recording as the reply. The content is built from the match package's
     * AudioContent, not the content-meta AudioContent used for playback.
     */
    fun sendCompetitionAudio(audio: File, recordDuration: Float, attempts: Int, isRetry: Boolean?, recordDurationBeforeRetry: Float?) {
        val content = com.draralin.api.json.match.AudioContent(recordDuration, com.draralin.api.json.match.AudioContent.TYPE_AUDIO)
        val createCompetition = CreateCompetition(match.matchId, content)

        // These two codes are passed to compose as custom-handled and are the ones given a dialog
        // in the error branch below.
        val existingErrCode = context.resources.getInteger(R.integer.API_ERR_ALREADY_FRIENDS)
        val matchStatusErrCode = context.resources.getInteger(R.integer.API_ERR_MATCH_STATUS_NOT_ALLOWED_TO_COMPETE)
        // Set in onNext, which comes before completion, so finishWithCompetition gets the new id;
        // it stays empty if the stream completes without an item.
        var entityId = ""

        // The upload is retried with an initial back-off of 200.
        val request = competitionManager.createCompetition(audio, createCompetition).retry(initialBackOff = 200)
        val mappedErr = request.compose(context, customHandledErrorCodes = setOf(existingErrCode, matchStatusErrCode))
            .doOnComplete {
                view.finishWithCompetition(entityId)
            }
        mappedErr.map { it.competition }
            .subscribe({ competition ->
                entityId = competition.id
                trackReplyMatch(recordDuration, attempts, isRetry, recordDurationBeforeRetry)
                analyticsManager.incrementSuperProperty(trackMatchReplyCount)
                // The competition is saved locally before the match is closed.
                competitionManager.saveCompetition(competition)
                matchManager.closeMatch(competition.matchId)
            }, { err ->
                if (err is DraralinRestfulException) {
                    // Every DraralinRestfulException is counted as a failure; other error types
                    // are not tracked here.
                    analyticsManager.track(replyMatchFail, hashMapOf(replyMatchFailId to match.matchId))
                    // Any other DraralinRestfulException code is counted as a failure but shows no
                    // dialog here.
                    when (err.errorCode) {
                        existingErrCode ->
                            view.showErrorDialog(
                                context.getString(R.string.API_ERR_ALREADY_FRIENDS),
                                DialogInterface.OnClickListener { _, _ -> view.finish() })
                        matchStatusErrCode ->
                            view.showErrorDialog(
                                context.getString(R.string.API_ERR_MATCH_STATUS_NOT_ALLOWED_TO_COMPETE),
                                DialogInterface.OnClickListener { _, _ -> view.finish() })
                    }
                }
            })
    }

    /**
     * isRetry null adds neither retry key; false adds only send_confirm_retry; true also adds the
     * pre-retry duration, which must then be non-null or the !! throws.
     */
    fun trackReplyMatch(recordDuration: Float, attempts: Int, isRetry: Boolean?, recordDurationBeforeRetry: Float?) {
        var duration = 0F
        contentMeta?.acceptVisitor(object: AudioContentVisitor {
            override fun processAudioContent(audioContent: AudioContent) {
                duration = audioContent.audioLength
            }
        })

        val paramMap = hashMapOf(
            replyMatchRecordDuration to recordDuration,
            replyMatchAttempts to attempts,
            replyMatchSinceMatch to (now().time - match.dispatchedAt) / 1000,
            replyMatchDuration to duration,
            replyMatchStatus to match.status,
            replyMatchCompetitionCount to match.competitionCount,
            replyMatchId to match.matchId
        )
        if (isRetry != null) {
            paramMap[replyMatchSendConfirmRetry] = isRetry
            if (isRetry) {
                paramMap[replyMatchRecordDurationBeforeRetry] = recordDurationBeforeRetry!!
            }
        }
        analyticsManager.track(replyMatchEvent, paramMap)
    }

    /**
     * The play button has three roles: an ended match shows an expired or finished toast; a read
     * match stops audio and opens the recorder; an unread match toggles playback.
     */
    fun onPlayClicked() {
        if (match.isEnded) {
            val messageId = if (match.status == Status.Expire.name)
                context.getStringResourceId("match_reply_gameover_expired_tip")
            else
                context.getStringResourceId("match_reply_gameover_finish_tip")

            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
        } else {
            if (match.readByMeAt != null) {
                pausePlayback()
                view.setProgress(0F)
                view.showAudioRecorder()
            } else {
                togglePlayback()
            }
        }
    }

    /**
     * Opening from the tour list or leaving unread closes without deleting and without a dialog.
     * Ended and active matches ask for confirmation unless the user opted out, using separate keys
     * for each case.
     */
    fun onCloseClicked() {
        if (fromMatchList || match.readByMeAt == null) {
            closeMatch(shouldCloseMatch = false)
            return
        } else if (match.isEnded) {
            if (!sharedPreference.getBooleanOrDefault(confirmGameoverMatchCloseWillDeleteKey, false)) {
                view.showGameOverCloseDialog()
            } else {
                closeMatch(shouldCloseMatch = true)
            }
        } else {
            if (!sharedPreference.getBooleanOrDefault(confirmMatchCloseWillDeleteKey, false)) {
                view.showMatchCloseDialog()
            } else {
                closeMatch(shouldCloseMatch = true)
            }
        }
    }

    /**
     * Once stored, the game-over close dialog is skipped; nothing here sets the key back.
     */
    fun setSkipGameoverCloseConfirm() {
        sharedPreference.putBoolean(confirmGameoverMatchCloseWillDeleteKey, true)
    }

    /**
     * Same opt-out for active matches, under its own key.
     */
    fun setSkipCloseConfirm() {
        sharedPreference.putBoolean(confirmMatchCloseWillDeleteKey, true)
    }

    /**
     * Closes the match only when asked, then finishes, possibly after an "After" interstitial.
     * Unlike the pre-play path, criteria are not refreshed before the check.
     */
    fun closeMatch(shouldCloseMatch: Boolean) {
        if (shouldCloseMatch) {
            matchManager.closeMatch(match.matchId)
        }

        if (ad.shouldDisplayForTiming("After")) {
            ad.sharedPreference.putLong("last_reply_match_ad_time", System.currentTimeMillis())
            Timber.d("setAdForRegularMatchPlayCallbacks")
            // The screen is finished once the interstitial is closed
            Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                private var clicked = false

                override fun onInterstitialLoaded(isPrecache: Boolean) {
                    Timber.d("Appodeal onInterstitialLoaded:%s", isPrecache)
                }

                override fun onInterstitialShown() {
                    Timber.d("Appodeal onInterstitialShown")
                    ad.trackAdEvent("Shown")
                }

                override fun onInterstitialClicked() {
                    clicked = true
                    Timber.d("Appodeal onInterstitialClicked")
                    ad.trackAdEvent("Clicked")
                }

                override fun onInterstitialFailedToLoad() {
                    Timber.d("Appodeal onInterstitialFailedToLoad")
                }

                override fun onInterstitialClosed() {
                    Timber.d("Appodeal onInterstitialClosed")
                    if (!clicked) {
                        ad.trackAdEvent("Closed")
                    }
                    // Clears the criteria before finishing so no further ad is triggered from this
                    // presenter.
                    ad.criteriaMeet = MatchPlayInterstitialAd.DisplayAdCriteriaMeet.NotMeet
                    ad.resetCriteria()
                    view.finish()
                }
            })
            // With a loaded interstitial, finishing waits for onInterstitialClosed; otherwise the
            // screen finishes at once below.
            if (ad.view.isInterstitialAdLoaded()) {
                return
            }
        }

        ad.resetCriteria()
        view.finish()
    }

    /**
     * Resets the controls and releases the player, then shows a network message or a generic
     * error.
     */
    override fun onError(errorType: AudioPlayer.ErrorType) {
        updatePlayback(true)
        audioPlayer.release()
        when (errorType) {
            AudioPlayer.ErrorType.NETWORK_ERROR ->
                view.showMessage(context.getString(R.string.network_not_available))
            else -> view.showGenericError()
        }
    }

    /**
     * Releases the player instead of pausing it, and only while playing; the next togglePlayback
     * then goes through the fresh-start path.
     */
    fun pausePlayback() {
        if (audioPlayer.isPlaying) {
            audioPlayer.release()
            updatePlayback()
        }
    }

    /**
     * Reports attempts from retryCount, which resolveIntent incremented for this open.
     */
    private fun trackOpenMatch() {
        var duration = 0F
        contentMeta?.acceptVisitor(object : AudioContentVisitor {
            override fun processAudioContent(audioContent: AudioContent) {
                duration = audioContent.audioLength
            }
        })

        analyticsManager.track(openInboxMatchEvent, hashMapOf(
            openMatchOpenSrc to openSource,
            openMatchSinceMatch to (now().time - match.dispatchedAt) / 1000,
            openMatchStatus to match.status,
            openMatchCompetitionCount to match.competitionCount,
            openMatchId to match.matchId,
            openMatchDuration to duration,
            openMatchAttempts to match.retryCount
        ))
   }

    override fun onViewVisibilityChanged(visible: Boolean) {
        // Every visibility change, whether shown or hidden, stops audio; only being shown logs an
        // open event.
        audioPlayer.release()
        if (visible) trackOpenMatch()
        super.onViewVisibilityChanged(visible)
    }

    /**
     * Starts at 100 so onProgress, whose values stay within 0 to 1, archives nothing until
     * bindMatch sets a threshold for audio content.
     */
    private var progressThreshold: Float = 100F
    /**
     * Play, reply and open events share property names such as match_id and attempts, though
     * attempts comes from skipCount, the caller's count and retryCount respectively.
     */
    companion object {
        private const val trackMatchOpenCount = "current_match_open_count"
        private const val trackMatchReplyCount = "current_match_reply_count"

        private const val confirmGameoverMatchCloseWillDeleteKey = "confirm_gameover_match_close_will_delete"
        private const val confirmMatchCloseWillDeleteKey = "confirm_match_close_will_delete"

        private const val playMatchStatus = "match_status"
        private const val playMatchCompetitionCount = "match_competition_count"
        private const val playMatchId = "match_id"
        private const val playMatchDuration = "match_duration"
        private const val playMatchAttempts = "attempts"
        private const val playMatchSinceMatch = "do_since_dispatched"

        private const val replyMatchRecordDuration= "record_duration"
        private const val replyMatchRecordDurationBeforeRetry = "record_duration_before_retry"
        private const val replyMatchAttempts = "attempts"
        private const val replyMatchSendConfirmRetry = "send_confirm_retry"
        private const val replyMatchSinceMatch = "do_since_dispatched"
        private const val replyMatchDuration = "match_duration"
        private const val replyMatchStatus = "match_status"
        private const val replyMatchCompetitionCount = "match_competition_count"
        private const val replyMatchId = "match_id"

        private const val replyMatchFail = "Reply match fail"
        private const val replyMatchFailId = "match_id"

        private const val openMatchOpenSrc = "open_source"
        private const val openMatchSinceMatch = "do_since_dispatched"
        private const val openMatchStatus = "match_status"
        private const val openMatchCompetitionCount = "match_competition_count"
        private const val openMatchId = "match_id"
        private const val openMatchDuration = "match_duration"
        private const val openMatchAttempts = "attempts"

        private const val openInboxMatchEvent = "Open inbox match"
        private const val playMatchEvent = "Play inbox match"
        private const val replyMatchEvent = "Reply match"
    }
}
