/*
 * Adapts the static Taplytics SDK to the Tracker interface. Events and user attributes are sent to
 * Taplytics, while super properties and event timing are not supported: those methods do nothing,
 * and the getters return empty or zero values.
 */
package com.draralin.api.analytics

import com.taplytics.sdk.Taplytics
import com.draralin.api.util.toJsonObject

class TaplyticsAnalytics(private val taplytics: TaplyticsClient) : Tracker<TaplyticsClient> {
    private val _PropertySink = TaplyticsProfile(taplytics)

    override val superProperties: Map<String, Any> = emptyMap()

    override val underlying: TaplyticsClient
        get() = taplytics

    override val propertySink: PropertySink<TaplyticsClient> get() = _PropertySink

    override fun setUserId(id: String) {
        // Taplytics has no separate identify step here, so the id is stored as a user attribute.
        _PropertySink.setProperty("user_id", id)
    }

    override fun track(eventName: String, params: Map<String, Any>?) {
        if (params != null) {
            var json = params.toJsonObject(true)
            var num: Number = 0

            // A "num" entry is taken out of the attributes and sent as the event value, and it
            // must be a Number or the cast throws; without it the value is 0.
            if (params.containsKey("num")) {
                num = json.remove("num") as Number
            }

            Taplytics.logEvent(eventName, num, json)
        }
        else {
            Taplytics.logEvent(eventName)
        }
    }

    override fun registerSuperProperties(properties: Map<String, Any>) {
        //noop
    }

    override fun incrementSuperProperty(name: String): Int {
        //noop
        return 0
    }

    override fun clearSuperProperties() {
        //noop
    }

    override fun timeEvent(eventName: String) {
        //noop
    }

    override fun getElapsedTime(eventName: String): Double = 0.0
}
