/*
 * Runs a five-step guided tour over a match reply screen, one guide each for the play icon, the
 * match item, the reply control, the record control and the send control. start attaches each
 * guide to its view, chains them into one Sequence and plays it through chainTourGuide. After
 * that, the screen calls the show...IfNeeded methods as the user acts. Each method checks the
 * Sequence's current step index (0 play, 1 playing, 2 reply, 3 record, 4 send) and advances only
 * on a match. Overlay taps open a leave dialog, and finish ends the tour once and reports the
 * reason and step to analytics.
 */
package com.draralin.ui.match.reply

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import timber.log.Timber as Logger
import com.draralin.R
import com.draralin.analytics.AnalyticsManager
import com.draralin.common.lazyUnsynchronized
import tourguide.tourguide.ChainTourGuide
import tourguide.tourguide.Overlay
import tourguide.tourguide.Pointer
import tourguide.tourguide.Sequence
import tourguide.tourguide.ToolTip

/**
 * Holds the tour state for one activity; guides are built lazily with that activity's context and
 * strings.
 */
class MatchReplyTour(
        private val activity: Activity,
        private val analyticsManager: AnalyticsManager) {

    /**
     * Stays null until start builds it, so every show method returns false before then.
     */
    private var sequence: Sequence? = null

    /**
     * Plays the whole sequence; resume and finish both go through this instance, so the sequence
     * is only advanced or cleaned up here.
     */
    private val chainTourGuide by lazyUnsynchronized { ChainTourGuide.init(activity) }

    /**
     * Rebuilt on each start because it is passed into the Sequence; reading it before the first
     * start throws.
     */
    @Volatile
    private lateinit var guideRecord: ChainTourGuide

    /**
     * On the last step, a tap outside the highlighted send control opens the leave dialog instead
     * of moving on.
     */
    private val guideSend by lazyUnsynchronized {
        ChainTourGuide.init(activity)
                .setOverlay(Overlay().disableClick(true)
                        .disableClickThroughHole(false)
                        .setOnClickListener { leaveDialog.show() })
                .setToolTip(ToolTip()
                        .setTitle(getStringRes(R.string.tour_match_reply_item_5_title))
                        .setDescription(getStringRes(R.string.tour_match_reply_item_5)))
    }

    private val guideReply by lazyUnsynchronized { ChainTourGuide.init(activity) }

    /**
     * Unlike the play guide, this passes true to disableClickThroughHole.
     */
    private val guidePlayingIdle by lazyUnsynchronized {
        ChainTourGuide.init(activity)
                .setOverlay(Overlay()
                        .setStyle(Overlay.Style.RECTANGLE)
                        .disableClick(true)
                        .disableClickThroughHole(true)
                        .setOnClickListener { leaveDialog.show() })
                .setToolTip(ToolTip()
                        .setTitle(getStringRes(R.string.tour_match_reply_item_2_title))
                        .setDescription(getStringRes(R.string.tour_match_reply_item_2)))
    }

    /**
     * The only guide that sets pointer gravity and tooltip gravity; taps outside the hole ask to
     * leave.
     */
    private val guidePlay by lazyUnsynchronized {
        ChainTourGuide.init(activity)
                .setOverlay(Overlay()
                        .disableClickThroughHole(false)
                        .disableClick(true)
                        .setOnClickListener { leaveDialog.show() })
                .setPointer(Pointer().setColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                        .setGravity(Gravity.BOTTOM or Gravity.RIGHT))
                .setToolTip(ToolTip()
                        .setTitle(getStringRes(R.string.tour_match_reply_item_1_title))
                        .setDescription(getStringRes(R.string.tour_match_reply_item_1))
                        .setGravity(Gravity.TOP))
    }

    /**
     * Written by start and finish; read by isActive and as the first gate in every show method.
     */
    private var tourActive = false

    /**
     * Cancel just closes the dialog, leaving the tour on its current step; confirm ends it with
     * Leave.
     */
    private val leaveDialog by lazyUnsynchronized {
        AlertDialog.Builder(activity)
                .setMessage(R.string.tour_match_reply_exit_confirm)
                .setNegativeButton(R.string.tour_match_reply_exit_ans1, null)
                .setPositiveButton(R.string.tour_match_reply_exit_ans2) { _, _ ->
                    finish(FinishReason.Leave)
                }
                .create()
    }

    enum class FinishReason {
        GameOver,
        Completed,
        Leave
    }

    /**
     * The view is nullable so the guide can be built before a target exists.
     */
    private fun createRecordGuide(view: View?): ChainTourGuide {
        val guide = ChainTourGuide.init(activity)
                .setOverlay(Overlay().disableClick(true)
                        .disableClickThroughHole(false)
                        .setOnClickListener { leaveDialog.show() })
                .setPointer(Pointer().setColor(ContextCompat.getColor(activity, R.color.colorPrimary)))
                .setToolTip(ToolTip()
                        .setTitle(getStringRes(R.string.tour_match_reply_item_4_title))
                        .setDescription(getStringRes(R.string.tour_match_reply_item_4)))
        if (view != null) guide.playLater(view)
        return guide
    }

    private fun getStringRes(res: Int): String = activity.getString(res)

    val isActive: Boolean
        get() = tourActive

    /**
     * Synchronized because overlay and dialog callbacks can both reach it; the tourActive check
     * makes repeat calls do nothing, so analytics is tracked once per tour.
     */
    @Synchronized
    fun finish(finishReason: FinishReason) {
        if (tourActive) {
            tourActive = false
            chainTourGuide.cleanUp()
            // Falls back to 0 if no sequence was built; for example, leaving from the record guide
            // reports finish=Leave, step=3.
            val step = sequence?.mCurrentSequence ?: 0
            analyticsManager.track("Match reply tour", hashMapOf(
                    Pair("finish", finishReason.name),
                    Pair("step", step)
            ))
        }
    }

    /**
     * Advances through the shared chainTourGuide, the same action the default overlay listener in
     * buildSequence takes.
     */
    fun resume() {
        chainTourGuide.next()
    }

    /**
     * Each show...IfNeeded method returns true only when it resumed the tour, and false when the
     * tour is inactive, not started, or at another step.
     */
    fun showTourSendIfNeeded(): Boolean {
        // Both checks are needed because sequence is a mutable property: the local copy s is what
        // the smart cast can rely on.
        if (tourActive && sequence != null) {
            val s = sequence
            if (s != null) {
                Logger.d("tour showTourSendIfNeed:%d", s.mCurrentSequence)
                // Step 4 is the send guide, the last entry added in buildSequence.
                if (s.mCurrentSequence == 4) {
                    resume()
                    return true
                }
            }
        }
        return false
    }

    fun showTourRecordIfNeeded(view: View?): Boolean {
        if (tourActive && sequence != null) {

            val s = sequence
            if (s != null) {
                Logger.d("tour showTourRecordIfNeed:%d", s.mCurrentSequence)
                if (s.mCurrentSequence == 3) {
                    // Points the record guide at the current record view before showing it, since
                    // that view can change after start.
                    if (view != null) guideRecord.playLater(view)
                    resume()
                    return true
                } else if (s.mCurrentSequence == 5) {
                    if (view != null) guideRecord.playLater(view)
                    // Going back to step 3 means the next record view is handled by the branch
                    // above, so the record guide shows again instead of moving on.
                    s.mCurrentSequence = 3
                    resume()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Setting step 0 here is a side effect of a match, so a second call does nothing until step 2
     * again.
     */
    fun showTourReplayIfNeeded(): Boolean {
        // Only fires at step 2; resetting to 0 before resume restarts the chain from the play
        // guide.
        if (tourActive && sequence != null) {
            val s = sequence
            if (s != null && s.mCurrentSequence == 2) {
                s.mCurrentSequence = 0
                resume()
                return true
            }
        }
        return false
    }

    /**
     * Step 1 is the match item guide, shown once playback has begun.
     */
    fun showTourPlayingIfNeeded(): Boolean {
        if (tourActive && sequence != null) {
            val s = sequence
            if (s != null && s.mCurrentSequence == 1) {
                resume()
                return true
            }
        }
        return false
    }

    /**
     * The reply guide's look depends on isGameOver, so it is configured here, just before it is
     * shown, and not when it is built.
     */
    fun showTourGameOverIfNeeded(isGameOver: Boolean): Boolean {
        if (tourActive && sequence != null) {
            val s = sequence
            if (s != null) {
                // getNextTourGuide() runs first, so the check below reads the step after that call.
                s.getNextTourGuide()
                if (s.mCurrentSequence == 2) {
                    if (isGameOver) {
                        // After a game over, a tap on the overlay ends the tour with GameOver
                        // instead of offering the leave dialog.
                        guideReply.setOverlay(Overlay()
                                .setStyle(Overlay.Style.RECTANGLE)
                                .disableClickThroughHole(false)
                                .setOnClickListener { finish(FinishReason.GameOver) })
                                .setToolTip(ToolTip()
                                        .setTitle(getStringRes(R.string.tour_match_reply_item_3_game_over_title))
                                        .setDescription(getStringRes(R.string.tour_match_reply_item_3_game_over)))
                    } else {
                        // Without a game over, the reply guide gets a pointer and a top tooltip,
                        // and overlay taps open the leave dialog.
                        guideReply.setPointer(Pointer().setColor(ContextCompat.getColor(activity, R.color.colorPrimary)))
                                .setOverlay(Overlay()
                                        .setStyle(Overlay.Style.RECTANGLE)
                                        .disableClickThroughHole(false)
                                        .setOnClickListener { leaveDialog.show() })
                                .setToolTip(ToolTip()
                                        .setGravity(Gravity.TOP)
                                        .setTitle(getStringRes(R.string.tour_match_reply_item_3_title))
                                        .setDescription(getStringRes(R.string.tour_match_reply_item_3)))
                    }
                    resume()
                    return true
                }
            }
        }
        return false
    }

    /**
     * All five views must already be laid out. Guides are bound before the Sequence is built,
     * because the Sequence takes them in order.
     */
    fun start(playIcon: View, matchItemView: View,
              replyView: View, recordView: View, sendView: View) {
        tourActive = true
        // Cleared first so that, while the guides are being rebound, show methods see no sequence
        // and return false.
        sequence = null

        guidePlay.playLater(playIcon)
        guidePlayingIdle.playLater(matchItemView)
        guideReply.playLater(replyView)
        // Assigned before buildSequence reads it, which keeps the lateinit access in the sequence
        // and the record method safe.
        guideRecord = createRecordGuide(recordView)
        guideSend.playLater(sendView)
        // Once this is set and tourActive is true, the show methods start matching steps.
        sequence = buildSequence()
        chainTourGuide.playInSequence(sequence)
    }

    /**
     * The order given to add fixes the step indices that the show methods compare against;
     * reordering it breaks every numeric check.
     */
    private fun buildSequence(): Sequence {
        return Sequence.SequenceBuilder()
                .add(guidePlay, guidePlayingIdle, guideReply, guideRecord, guideSend)
                .setDefaultOverlay(Overlay()
                        .disableClickThroughHole(true)
                        .setOnClickListener { chainTourGuide.next() })
                .setDefaultPointer(null)
                .setContinueMethod(Sequence.ContinueMethod.OVERLAY_LISTENER)
                .build()
    }

    companion object {
    }
}
