/*
 * Runs a one-time guided walkthrough of a match list entry using the TourGuide library. Four
 * lazily built ChainTourGuide steps each carry a tooltip. startTour attaches them to
 * caller-supplied views, chains them into a Sequence advanced by tapping the overlay, and plays it
 * through a separate ChainTourGuide instance that completeTour later cleans up. completeTour must
 * follow startTour because it reads the start time that startTour sets, and it persists that time
 * so isTourPending then reports false. Analytics get a track event at start and a super property
 * at completion.
 */
package com.draralin.ui.match

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import com.draralin.R
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.time.now
import com.draralin.model.PreferenceStore
import com.draralin.common.getStringResourceId
import com.draralin.common.lazyUnsynchronized
import java.util.Date
import tourguide.tourguide.ChainTourGuide
import tourguide.tourguide.Overlay
import tourguide.tourguide.Pointer
import tourguide.tourguide.Sequence
import tourguide.tourguide.ToolTip

class MatchListTour(private val activity: Activity, private val analyticsManager: AnalyticsManager, private val sharedPreference: PreferenceStore) {

  /**
   * Plays the sequence built in startTour; the default overlay's tap calls next() on this same
   * instance, and completeTour cleans it up.
   */
  private val chainTourGuide by lazyUnsynchronized {
    ChainTourGuide.init(activity)
  }

  /**
   * Takes its description id from getStringResourceId instead of an R.string constant like the
   * other steps; both paths end in activity.getString.
   */
  private val guideMatchItem by lazyUnsynchronized {
    ChainTourGuide.init(activity).setToolTip(ToolTip()
        .setTitle(resolveString(R.string.tour_match_reply_list_1_title))
        .setDescription(resolveString(
            activity.getStringResourceId("tour_match_reply_list_1")))
        .setGravity(Gravity.TOP or Gravity.RIGHT)
    )
  }

  private val guideBadge by lazyUnsynchronized {
    ChainTourGuide.init(activity).setToolTip(ToolTip()
        .setTitle(resolveString(R.string.tour_match_reply_list_2_title))
        .setDescription(resolveString(R.string.tour_match_reply_list_2))
        .setGravity(Gravity.TOP)
    )
  }

  private val guideCountdown by lazyUnsynchronized {
    ChainTourGuide.init(activity).setToolTip(ToolTip()
        .setTitle(resolveString(R.string.tour_match_reply_list_3_title))
        .setDescription(resolveString(R.string.tour_match_reply_list_3))
        .setGravity(Gravity.TOP)
    )
  }

  /**
   * This is the only step with its own overlay and pointer, and its overlay's click listener does
   * nothing, unlike the default overlay set in startTour, which calls chainTourGuide.next().
   */
  private val guidePlay by lazyUnsynchronized {
    ChainTourGuide.init(activity).setOverlay(
        Overlay()
            .disableClickThroughHole(false)
            .disableClick(true)
            .setOnClickListener {})
        .setPointer(Pointer()
            .setColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            .setGravity(Gravity.BOTTOM or Gravity.RIGHT))
        .setToolTip(ToolTip()
            .setTitle(resolveString(R.string.tour_match_reply_list_4_title))
            .setDescription(resolveString(R.string.tour_match_reply_list_4))
            .setGravity(Gravity.TOP)
        )
  }

  private var matchId: String? = null
  /**
   * Set only by startTour; if completeTour reads it before then, it throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var startTime: Date
  private var tourActive = false
  private var tourShown = false

  val isTourActive get() = tourActive

  // Pending until a tour start time has been stored in the preferences
  val isTourPending: Boolean get() {
    // Once a nonzero stored start time has been seen, the result is cached and later calls skip
    // the preference read; a stored 0 counts as not yet shown.
    if (!tourShown) {
      tourShown = sharedPreference.getLongOrDefault("last_match_reply_tour_start", 0L) != 0L
    }

    return !tourShown
  }

  fun completeTour() {
    tourActive = false
    chainTourGuide.cleanUp()

    // The stored time is what makes isTourPending false, including for instances created later
    // with the same preference store.
    sharedPreference.putLong("last_match_reply_tour_start", startTime.time)
    analyticsManager.registerSuperProperties(
        mapOf("last_match_reply_tour_start" to startTime))
  }

  fun startTour(matchId: String, hideCountdown: Boolean, matchItemView: View, badgeView: View,
      countdownView: View, playIcon: View) {
    tourActive = true
    startTime = now()
    this.matchId = matchId

    // Steps without their own overlay get this one, whose tap advances the chain, and
    // OVERLAY_LISTENER makes that overlay listener the way the sequence continues.
    val sequenceBuilder = Sequence.SequenceBuilder()
        .setDefaultOverlay(Overlay()
            .disableClickThroughHole(true)
            .setOnClickListener { chainTourGuide.next() })
        .setDefaultPointer(null)
        .setContinueMethod(Sequence.ContinueMethod.OVERLAY_LISTENER)

    guideMatchItem.playLater(matchItemView)
    guideBadge.playLater(badgeView)
    guidePlay.playLater(playIcon)
    // With hideCountdown the countdown step is neither attached to its view nor added, so the
    // sequence has three steps instead of four.
    if (!hideCountdown) {
      guideCountdown.playLater(countdownView)
      sequenceBuilder.add(guideMatchItem, guideBadge, guideCountdown, guidePlay)
    } else {
      sequenceBuilder.add(guideMatchItem, guideBadge, guidePlay)
    }
    val sequence = sequenceBuilder.build()

    chainTourGuide.playInSequence(sequence)
    analyticsManager.track("Match reply tour")
  }

  private fun resolveString(res: Int): String {
    return activity.getString(res)
  }
}
