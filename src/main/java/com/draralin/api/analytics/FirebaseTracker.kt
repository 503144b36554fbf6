/*
 * Logs events to Firebase Analytics under names with spaces replaced by underscores, with
 * properties converted by toBundleStrict; super properties and timing are no-ops.
 */
package com.draralin.api.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import com.draralin.api.util.toBundleStrict

class FirebaseTracker(firebase: FirebaseAnalytics) : Tracker<FirebaseAnalytics> {
    override val propertySink : PropertySink<FirebaseAnalytics> = FirebasePropertySink(firebase)
    override val superProperties : Map<String, Any> = emptyMap()

    override val underlying : FirebaseAnalytics = firebase

    override fun track(eventName : String, properties : Map<String, Any>?) {
        // Replaces every space, e.g. "Level Up" becomes "Level_Up".
        val eventName = eventName.replace(' ', '_')
        // The match ignores case, so the lower-case "register" from CompositeTracker also logs the
        // standard sign-up event before the named one.
        if (eventName.equals("Register", true)) underlying.logEvent(FirebaseAnalytics.Event.SIGN_UP, properties?.toBundleStrict(true))
        underlying.logEvent(eventName, properties?.toBundleStrict(true))
    }

    override fun setUserId(id: String) {
        underlying.setUserId(id)
    }

    override fun registerSuperProperties(properties : Map<String, Any>) {}

    override fun incrementSuperProperty(name : String) : Int = 0

    override fun timeEvent(eventName : String) {}

    override fun getElapsedTime(eventName : String) : Double = 0.0

    override fun clearSuperProperties() {}
}
