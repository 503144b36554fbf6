/*
 * Writes user attributes through the static Taplytics SDK; the TaplyticsClient argument is held
 * but never used.
 */
package com.draralin.api.analytics

import com.taplytics.sdk.Taplytics
import com.draralin.api.util.toJsonObject
import org.json.JSONObject

class TaplyticsProfile(private val taplytics: TaplyticsClient) : PropertySink<TaplyticsClient> {

    override fun setProperties(properties: Map<String, Any>) {
        Taplytics.setUserAttributes(properties.toJsonObject(true))
    }

    override fun setProperty(key: String, value: Any) {
        // Sends one attribute at a time, wrapped in a new single-key object.
        Taplytics.setUserAttributes(JSONObject().put(key, value))
    }
}
