/*
 * Forwards each user property write to the property sink of every tracker inside the given
 * CompositeTracker, in list order.
 */
package com.draralin.api.analytics

class CompositePropertySink(val underlying : CompositeTracker) : PropertySink<CompositeTracker> {
    override fun setProperty(key : String, value : Any) {
        for (tracker in underlying.trackers)
            tracker.propertySink.setProperty(key, value)
    }

    override fun setProperties(properties: Map<String, Any>) {
        for (tracker in underlying.trackers)
            tracker.propertySink.setProperties(properties)
    }
}
