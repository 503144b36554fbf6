package com.draralin.api.analytics

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Firebase user properties are strings, so every value is sent as its text.
 */
class FirebasePropertySink(private val firebase: FirebaseAnalytics) : PropertySink<FirebaseAnalytics> {
    override fun setProperty(key: String, value: Any) {
        firebase.setUserProperty(key, value.toString())
    }

    /**
     * Entries are sent one by one in the map's iteration order; an empty map sends nothing.
     */
    override fun setProperties(properties: Map<String, Any>) {
        for ((key, value) in properties) {
            setProperty(key, value)
        }
    }
}
