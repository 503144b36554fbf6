/*
 * Adapts a MixpanelAPI instance to the Tracker interface, mostly by forwarding each call to the
 * matching Mixpanel method. A single MixpanelProfile built on the same instance serves as the
 * property sink, so profile updates follow whatever identity setUserId establishes. Super
 * properties live inside Mixpanel itself; this class only reads, registers or clears them there.
 */
package com.draralin.api.analytics

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.draralin.api.util.toMap
import org.json.JSONObject

@Suppress("unused")
class MixpanelAnalytics(
    private val mixpanel: MixpanelAPI
) : Tracker<MixpanelAPI> {
    /**
     * Created once and returned by propertySink on every access.
     */
    private val _PropertySink = MixpanelProfile(mixpanel)

    override val underlying: MixpanelAPI
        get() = mixpanel

    override val superProperties: Map<String, Any>
        get() = mixpanel.superProperties.toMap<Any>()

    override val propertySink: PropertySink<MixpanelAPI> get() = _PropertySink

    override fun setUserId(id: String) {
        // Skips the calls when the id is already current, so repeated calls do not re-alias.
        if (mixpanel.distinctId != id) {
            // Alias runs before identify so that it links the new id to the current distinct id.
            mixpanel.alias(id, null)
            mixpanel.identify(id)
            // Points profile updates at the distinct id that identify just set.
            mixpanel.people.identify(mixpanel.distinctId)
        }
    }

    override fun track(eventName: String, params: Map<String, Any>?) {
        mixpanel.trackMap(eventName, params)
    }

    fun registerSuperProperty(name: String, value: Any) {
        mixpanel.registerSuperProperties(JSONObject().put(name, value))
    }

    override fun registerSuperProperties(properties: Map<String, Any>) {
        mixpanel.registerSuperPropertiesMap(properties)
    }

    /**
     * Removes every registered super property, then flushes queued events.
     */
    override fun clearSuperProperties() {
        mixpanel.clearSuperProperties()
        mixpanel.flush()
    }

    override fun timeEvent(eventName: String) {
        mixpanel.timeEvent(eventName)
    }

    override fun getElapsedTime(eventName: String): Double {
        return mixpanel.eventElapsedTime(eventName)
    }

    override fun incrementSuperProperty(name: String): Int {
        // A missing or non-integer value counts as 0, so a first call stores 1 and a stored 4
        // becomes 5.
        val newVal = mixpanel.superProperties.optInt(name, 0) + 1
        registerSuperProperty(name, newVal)
        return newVal
    }
}
