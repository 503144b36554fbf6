/*
 * Decides whether an interstitial ad should follow a match play and reports ad events to
 * analytics. updateCriteria picks a criterion from the play count of the match or from the time
 * since the stored last ad time, with thresholds fetched from the A/B test manager on each access.
 * shouldDisplayForTiming then allows display only for the configured timing once a criterion is
 * set, and trackAdEvent reports that criterion. The criterion stays set until resetCriteria clears
 * it, so callers update, check the timing, then reset.
 */
package com.draralin.ad

import timber.log.Timber
import com.appodeal.ads.Appodeal
import com.draralin.abtest.AbTestManager
import com.draralin.ad.MatchPlayInterstitialAd.DisplayAdCriteriaMeet.NotMeet
import com.draralin.ad.MatchPlayInterstitialAd.DisplayAdCriteriaMeet.RegularMatchPlay
import com.draralin.ad.MatchPlayInterstitialAd.DisplayAdCriteriaMeet.SameMatchPlayMultipleTimes
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.model.PreferenceStore
import com.draralin.ui.match.reply.ReplyView

class MatchPlayInterstitialAd(
  private val fromMatchList: Boolean,
  val sharedPreference: PreferenceStore,
  private val analyticsManager: AnalyticsManager,
  private val abTestManager: AbTestManager,
  private val match: MatchRecord,
  val view: ReplyView
) {
  companion object {
    // Seeds the last ad time one hour in the past on first use
    fun initLastReplyAdTime(sharedPreference: PreferenceStore) {
      // A stored value of 0 is treated as never seeded; any other value is left untouched.
      if (sharedPreference.getLong("last_reply_match_ad_time") == 0L) {
        sharedPreference.putLong(
          "last_reply_match_ad_time",
          System.currentTimeMillis() - 3600000
        )
      }
    }
  }

  enum class DisplayAdCriteriaMeet {
    NotMeet,
    SameMatchPlayMultipleTimes,
    RegularMatchPlay
  }

  /**
   * Stays at the first criterion found until resetCriteria puts it back to NotMeet.
   */
  var criteriaMeet = NotMeet

  private val meIsMan: Boolean by lazy {
    sharedPreference.getString("user_gender") == MatchPreference.GENDER_MAN
  }
  // Interstitial ads are switched off
  private val adEnabled: Boolean by lazy {
    false
  }
  private val multipleTimesAfterNTimes: Int get() {
    return abTestManager.getMultipleTimesAfterNTimes()
  }
  private val adDisplayTiming: String get() {
    return abTestManager.getAdDisplayTiming()
  }
  private val regularIntervalMs: Int get() {
    val maxTimesIn24Hours = abTestManager.getMaxTimesIn24Hours()
    // Integer division: a maximum of 5 gives 24 / 5 = 4 hours, which is 14,400,000 ms; any maximum
    // above 24 gives 0 hours, so every play past the stored time qualifies.
    val hoursInterval = 24 / maxTimesIn24Hours
    return hoursInterval * 60 * 60 * 1000
  }

  fun updateCriteria() {
    Timber.d("setMeetDisplayAdCriteria - current:%s", criteriaMeet)
    // Returns early once a criterion is set, so a later call can never switch it from one kind to
    // the other.
    if (criteriaMeet != NotMeet || !adEnabled) {
      return
    }
    // The play-count rule is checked first, so it wins when both rules hold.
    if (meetsMultipleTimesCriterion()) {
      criteriaMeet = SameMatchPlayMultipleTimes
      Timber.d("setMeetDisplayAdCriteria to:%s due to play times", criteriaMeet)
    } else if (meetsRegularCriterion()) {
      criteriaMeet = RegularMatchPlay
      Timber.d("setMeetDisplayAdCriteria to:%s due to regular", criteriaMeet)
    }
  }

  private fun meetsMultipleTimesCriterion(): Boolean {
    // The current play is counted on top of the skips; with N = 5, a skipCount of 4 gives 5 % 5 ==
    // 0 and qualifies, while a skipCount of 5 gives 6 and does not.
    val playAudioTime = match.skipCount + 1
    val result = playAudioTime % multipleTimesAfterNTimes == 0
    Timber.d("meetSameMatchPlayMultipleTimesCriterion:%s - playAudioTimes:(%d/%d)",
      result, playAudioTime, multipleTimesAfterNTimes)
    return result
  }

  private fun meetsRegularCriterion(): Boolean {
    val now = System.currentTimeMillis()
    val time = sharedPreference.getLong("last_reply_match_ad_time")
    // The stored time is only read here; qualifying does not update it.
    val result = now > time + regularIntervalMs
    Timber.d("meetRegularMatchPlayCriterion:%s time:(%d/%d)- duration:%d",
      result, now, time, regularIntervalMs)
    return result
  }

  fun shouldDisplayForTiming(timing: String): Boolean {
    // The timing must equal the A/B value exactly, such as the default "After", and a criterion
    // must already be set.
    val result = timing == adDisplayTiming && criteriaMeet != NotMeet
    Timber.d("shouldDisplayInterstitialAdForMatchPlay:%s - timing - %s/%s criteria:%s",
      result, timing, adDisplayTiming, criteriaMeet)
    return result
  }

  fun resetCriteria() {
    criteriaMeet = NotMeet
    // Clearing the callbacks with null detaches any interstitial listener that was registered for
    // this ad.
    Appodeal.setInterstitialCallbacks(null)
  }

  /**
   * Sends one combined event with the criterion type and then one event for that type; the action
   * is appended to each event name.
   */
  fun trackAdEvent(action: String) {
    analyticsManager.track(
      "AD For Match Play $action", mapOf(
        "type" to criteriaMeet.name,
        "timing" to adDisplayTiming,
        "same_match_play_times" to match.skipCount,
        "num" to match.skipCount
      )
    )
    if (criteriaMeet == RegularMatchPlay) {
      analyticsManager.track(
        "AD For Regular Match Play $action", mapOf(
          "timing" to adDisplayTiming
        )
      )
    } else {
      analyticsManager.track(
        "AD For Match Play Multiple Times $action", mapOf(
          "timing" to adDisplayTiming,
          "same_match_play_times" to match.skipCount,
          "num" to match.skipCount
        )
      )
    }
  }
}
