/*
 * Fans each analytics call out to five backend trackers built from the injected clients, with
 * Mixpanel as the primary one. Super properties, event timing and elapsed time live only in
 * Mixpanel. track reads them from Mixpanel and merges them into the properties sent to the other
 * backends. Each backend gets its own event-name form and property set: Mixpanel gets a time
 * stamp, Firebase a lower-case name and Crashlytics a filtered map.
 */
package com.draralin.api.analytics

import timber.log.Timber
import com.crashlytics.android.Crashlytics
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.draralin.api.time.now
import com.draralin.api.time.toUnixSeconds

class CompositeTracker(mixpanel : MixpanelAPI,
                       firebase : FirebaseAnalytics,
                       taplyticsWrapper : TaplyticsClient,
                       appEventsLogger : AppEventsLogger,
                       crashlytics : Crashlytics) : Tracker<CompositeTracker> {
    override val underlying : CompositeTracker = this
    /**
     * Passing this before the trackers list below is initialised works because
     * CompositePropertySink only reads trackers when a property is set.
     */
    override val propertySink : PropertySink<CompositeTracker> = CompositePropertySink(this)
    /**
     * Only Mixpanel keeps super properties; the other trackers report an empty map.
     */
    override val superProperties : Map<String, Any>
        get() = mixpanelTracker.superProperties

    val mixpanelTracker : Tracker<MixpanelAPI> = MixpanelAnalytics(mixpanel)
    val firebaseTracker : Tracker<FirebaseAnalytics> = FirebaseTracker(firebase)
    val taplyticsTracker : Tracker<TaplyticsClient> = TaplyticsAnalytics(taplyticsWrapper)
    val facebookTracker : Tracker<AppEventsLogger> = FacebookTracker(appEventsLogger)
    val crashlyticsTracker : Tracker<Crashlytics> = CrashlyticsTracker(crashlytics)

    val trackers : List<Tracker<*>> = listOf(mixpanelTracker, firebaseTracker, taplyticsTracker, facebookTracker, crashlyticsTracker)

    // Keys left out of the properties sent to Crashlytics
    private val eventWhitelist =  setOf("AdForMatchPlayDisplayTiming",
            "AdForMatchPlayMaxTimesIn24Hours",
            "AdForMatchPlayMultipleTimesAfterNTimes")

    override fun setUserId(id : String) {
        for (tracker in trackers)
            tracker.setUserId(id)
        // Mixpanel also keeps the id as the "draralin_id" user property.
        mixpanelTracker.propertySink.setProperty("draralin_id", id)
    }

    override fun track(eventName : String, properties : Map<String, Any>?) {
        // Read before any tracker is called; a value of zero or less means no duration is added to
        // the merged properties.
        val timeSpent = mixpanelTracker.getElapsedTime(eventName)

        val date = now()

        // Null when no properties were given, so Mixpanel then gets no map and no time stamp; the
        // time is never passed to the other trackers.
        val propsWithTime = properties?.toMutableMap()?.apply {
            this["time"] = date.toUnixSeconds()
        }
        mixpanelTracker.track(eventName, propsWithTime)
        // Event properties override super properties with the same key, e.g. super {plan=free}
        // plus {plan=pro} gives plan=pro.
        val allProps = mixpanelTracker.superProperties.toMutableMap()
        if (properties != null)
            allProps.putAll(properties)
        if (timeSpent > 0) allProps["event_duration"] = timeSpent

        val lowerCaseEventName = eventName.toLowerCase()
        // Only Firebase gets the lower-case name, so "Register" arrives there as "register".
        firebaseTracker.track(lowerCaseEventName, allProps)
        taplyticsTracker.track(eventName, allProps)
        facebookTracker.track(eventName, allProps)
        val filteredProps = filterProperties(allProps)
        crashlyticsTracker.track(eventName, filteredProps)
    }

    /**
     * Drops keys starting with "me_" and the three listed keys, e.g. {me_city=X, level=3} becomes
     * {level=3}.
     */
    private fun filterProperties(props : Map<String, Any>) : Map<String, Any> {
        val filteredProps = mutableMapOf<String, Any>()
        for (pair in props) {
            val key = pair.key
            if (!key.startsWith("me_") && !eventWhitelist.contains(key))
                filteredProps[pair.key] = pair.value
        }

        return filteredProps
    }

    /**
     * Only Mixpanel stores these; they reach the other backends through the merge in track.
     */
    override fun registerSuperProperties(properties : Map<String, Any>) {
        Timber.d("Register super properties:%s", properties)
        mixpanelTracker.registerSuperProperties(properties)
    }

    override fun incrementSuperProperty(name : String) : Int {
        val count = mixpanelTracker.incrementSuperProperty(name)
        Timber.d("Increase super property:%s to :%s", name, count)
        return count
    }

    override fun clearSuperProperties() {
        mixpanelTracker.clearSuperProperties()
    }

    override fun timeEvent(eventName : String) {
        Timber.d("Time event for:%s", eventName)
        mixpanelTracker.timeEvent(eventName)
    }

    override fun getElapsedTime(eventName : String) : Double = mixpanelTracker.getElapsedTime(eventName)
}
