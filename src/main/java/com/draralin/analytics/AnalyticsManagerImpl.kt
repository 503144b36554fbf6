/*
 * Forwards analytics calls to a composite tracker. Event tracking is the exception: it is queued
 * as a low-priority background TrackJob, so the caller pays only for enqueuing. updateUser builds
 * one profile map per underlying tracker from the same user fields and shapes each map the way
 * that tracker takes it. It then pushes the maps and user ids to the sub-trackers and registers a
 * smaller set of super properties. Both the tracker and the job manager come through Lazy
 * wrappers, so neither is resolved until first used.
 */
package com.draralin.analytics

import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.draralin.DraralinApplication
import com.draralin.api.analytics.CompositeTracker
import com.draralin.api.analytics.PropertySink
import com.draralin.api.json.user.api.UserMe
import com.draralin.api.util.ageBracket
import com.draralin.jobqueue.job.JobBase
import com.draralin.jobqueue.job.Priority
import dagger.Lazy
import java.util.Calendar
import javax.inject.Inject

class AnalyticsManagerImpl(
  private val lzUnderlying: Lazy<CompositeTracker>,
  private val lzJobManager: Lazy<JobManager>
) : AnalyticsManager {

  override val underlying: CompositeTracker get() = lzUnderlying.get()

  private val jobManager: JobManager get() = lzJobManager.get()

  override val propertySink: PropertySink<CompositeTracker>
    get() = underlying.propertySink

  override val superProperties: Map<String, Any>
    get() = underlying.superProperties

  override fun setUserId(id: String) = underlying.setUserId(id)
  override fun track(eventName: String, properties: Map<String, Any>?) {
    // The trace measures only the enqueue; the actual tracking happens later in TrackJob.onRun.
    val trace: Trace = FirebasePerformance.startTrace("Analytics Track")
    jobManager.addJobInBackground(TrackJob(eventName, properties))
    trace.stop()
  }

  override fun incrementSuperProperty(name: String) = underlying.incrementSuperProperty(name)
  override fun registerSuperProperties(properties: Map<String, Any>) =
    underlying.registerSuperProperties(properties)

  override fun clearSuperProperties() = underlying.clearSuperProperties()
  override fun timeEvent(eventName: String) = underlying.timeEvent(eventName)
  override fun getElapsedTime(eventName: String) = underlying.getElapsedTime(eventName)

  /**
   * Captured once at construction, so ages stay relative to that year for the life of this
   * instance.
   */
  private val currentYear = Calendar.getInstance().get(Calendar.YEAR)
  override fun updateUser(userMe: UserMe) {
    val trace: Trace = FirebasePerformance.startTrace("Analytics Update User")
    try {
      // A plain year difference, so a user whose birthday has not yet come this year counts one
      // year older.
      val age = currentYear - userMe.birthYear
      val matchGender = userMe.matchPreference.gender
      val matchAgeMax = userMe.matchPreference.ageMax
      val matchAgeMin = userMe.matchPreference.ageMin
      // first() throws on an empty language list; the finally block still stops the trace.
      val matchLanguage = userMe.matchPreference.acceptLanguages.first()
      // The full profile, plus image, text and audio entries only when those fields are non-null.
      val mixpanel = mapOf(
        "language" to userMe.language,
        "country" to userMe.country,
        "gender" to userMe.gender,
        "match_language" to matchLanguage,
        "match_gender" to matchGender,
        "age" to age,
        "match_age_max" to matchAgeMax,
        "match_age_min" to matchAgeMin,
        "name" to userMe.name
      ).toMutableMap().also {
        if (userMe.avatarUrl != null) {
          it["profile_image"] = userMe.avatarUrl!!
        }
        if (userMe.profileText != null) {
          it["profile_text"] = userMe.profileText!!
        }
        if (userMe.audioUrl != null) {
          it["profile_audio"] = userMe.audioUrl!!
        }
      }
      val firebase = mapOf(
        "language" to userMe.language,
        "country" to userMe.country,
        "gender" to userMe.gender,
        "match_language" to matchLanguage,
        "match_gender" to matchGender,
        "age" to age,
        "match_age_max" to matchAgeMax,
        "match_age_min" to matchAgeMin
      ).toMutableMap().also {
        // Exact ages are replaced by their ageBracket values before they reach this tracker.
        it["age"] = ageBracket(it["age"] as Int)
        it["match_age_max"] = ageBracket(it["match_age_max"] as Int)
        it["match_age_min"] = ageBracket(it["match_age_min"] as Int)
        it.remove("name")
      }
      val taplytics = mapOf(
        "language" to userMe.language,
        "country" to userMe.country,
        "gender" to userMe.gender,
        "match_language" to matchLanguage,
        "match_gender" to matchGender,
        "age" to age,
        "match_age_max" to matchAgeMax,
        "match_age_min" to matchAgeMin,
        "name" to userMe.name
      ).toMutableMap().also {
        // Only the gender is changed for this tracker: it is lowercased.
        it["gender"] = userMe.gender.toLowerCase()
      }
      val facebook = mapOf(
        "language" to userMe.language,
        "country" to userMe.country,
        "gender" to userMe.gender,
        "match_language" to matchLanguage,
        "match_gender" to matchGender,
        "age" to age,
        "match_age_max" to matchAgeMax,
        "match_age_min" to matchAgeMin,
        "name" to userMe.name
      ).toMutableMap().also {
        // The gender key is replaced by "$gender" holding only the first character of the
        // lowercased value, so "Female" becomes 'f'; an empty gender would throw here.
        it["\$gender"] = userMe.gender.toLowerCase().first()
        it.remove("gender")
      }
      // Sent unchanged, with exact ages and name.
      val crashlytics = mapOf(
        "language" to userMe.language,
        "country" to userMe.country,
        "gender" to userMe.gender,
        "match_language" to matchLanguage,
        "match_gender" to matchGender,
        "age" to age,
        "match_age_max" to matchAgeMax,
        "match_age_min" to matchAgeMin,
        "name" to userMe.name
      )
      // Each sub-tracker gets its own map; only crashlytics, firebase and facebook also receive
      // the user id.
      underlying.run {
        mixpanelTracker.propertySink.setProperties(mixpanel)
        firebaseTracker.propertySink.setProperties(firebase)
        taplyticsTracker.propertySink.setProperties(taplytics)
        facebookTracker.propertySink.setProperties(facebook)
        crashlyticsTracker.propertySink.setProperties(crashlytics)
        crashlyticsTracker.setUserId(userMe.id)
        firebaseTracker.setUserId(userMe.id)
        facebookTracker.setUserId(userMe.id)
      }
      // Goes through this class's own registerSuperProperties, which delegates straight to the
      // composite tracker.
      registerSuperProperties(
        mapOf(
          "me_gender" to userMe.gender,
          "me_birth_year" to userMe.birthYear,
          "me_country" to userMe.country,
          "me_language" to userMe.language,
          "me_match_gender" to matchGender,
          "me_match_language" to matchLanguage
        )
      )
    } finally {
      trace.stop()
    }
  }

  companion object {
    /**
     * A data class whose event name and optional properties are carried into the job queue; Params
     * is built with the LOW priority value.
     */
    data class TrackJob(private val eventName: String, private val properties: Map<String, Any>?) :
      JobBase(Params(Priority.LOW.priority)) {
      @Inject
      @Transient
      lateinit var analyticsManager: AnalyticsManager
      override fun onRun() {
        DraralinApplication.appComponent.inject(this)
        // Calls the composite tracker directly, because calling analyticsManager.track would queue
        // another TrackJob instead of sending the event.
        analyticsManager.underlying.track(eventName, properties)
      }

      override fun shouldReRunOnThrowable(
        throwable: Throwable,
        runCount: Int,
        maxRunCount: Int
      ): RetryConstraint {
        // Every throwable gets a retry, and the delay grows exponentially with the run count from
        // a base of 10 ms.
        return RetryConstraint.createExponentialBackoff(
          runCount,
          10L
        )
      }
    }
  }

}
