/*
 * Reads three ad settings from Taplytics variables, each with a default value. It copies them,
 * together with the running experiments, into analytics super properties. Construction runs one
 * load at once. It also registers a listener, so every experiment update repeats the load.
 */
package com.draralin.abtest

import timber.log.Timber
import com.taplytics.sdk.Taplytics
import com.taplytics.sdk.TaplyticsExperimentsUpdatedListener
import com.taplytics.sdk.TaplyticsRunningExperimentsListener
import com.taplytics.sdk.TaplyticsVar
import com.draralin.analytics.AnalyticsManager
import dagger.Lazy

class TaplyticsAbTestManager(private val lzAnalyticsManager: Lazy<AnalyticsManager>) :
  AbTestManager {
  /**
   * Goes through the Lazy wrapper, so the analytics manager is not obtained until the first
   * experiment callback uses it.
   */
  private val analyticsManager: AnalyticsManager get() = lzAnalyticsManager.get()

  init {
    // The first load runs before the listener is set, so the super properties are filled even if
    // no update ever arrives.
    loadExperiments()
    Taplytics.setTaplyticsExperimentsUpdatedListener(object :
      TaplyticsExperimentsUpdatedListener {
      override fun onExperimentUpdate() {
        Timber.d("Experiments updated")
        loadExperiments()
      }
    })
  }

  // Registers the running experiments and the ad settings as analytics super properties
  private fun loadExperiments() {
    Taplytics.getRunningExperimentsAndVariations(object :
      TaplyticsRunningExperimentsListener {
      // The map holds each running experiment name with its variation, as the Taplytics callback
      // delivers them.
      override fun runningExperimentsAndVariation(re: Map<String, String>) {
        val properties = mutableMapOf<String, Any>()
        for ((exp, variables) in re) {
          // Spaces in experiment names become underscores, so an experiment "Ad Test" is stored as
          // "Ad_Test"; a later name that maps to the same key overwrites the earlier one.
          properties[exp.replace(' ', '_')] = variables
        }
        // The ad settings are read inside the callback, so they reflect the variables as they
        // stand when the experiments report back.
        properties["AdForMatchPlayDisplayTiming"] = getAdDisplayTiming()
        properties["AdForMatchPlayMaxTimesIn24Hours"] = getMaxTimesIn24Hours()
        properties["AdForMatchPlayMultipleTimesAfterNTimes"] = getMultipleTimesAfterNTimes()
        analyticsManager.registerSuperProperties(properties)
      }
    })
  }

  override fun getAdDisplayTiming(): String {
    // Falls back to "After" when the variable has no value; the cast throws if the variable yields
    // a value that is not a String.
    return TaplyticsVar("AdForMatchPlayDisplayTiming", "After").get() as String
  }

  override fun getMaxTimesIn24Hours(): Int {
    // Read through Number rather than Int so any numeric type the variable yields is accepted; the
    // default is 5.
    return (TaplyticsVar("AdForMatchPlayMaxTimesIn24Hours", 5).get() as Number).toInt()
  }

  override fun getMultipleTimesAfterNTimes(): Int {
    return (TaplyticsVar("AdForMatchPlayMultipleTimesAfterNTimes", 5).get() as Number).toInt()
  }
}
