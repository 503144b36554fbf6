/*
 * Sends user profile properties to Mixpanel's people API for the given MixpanelAPI.
 */
package com.draralin.api.analytics

import com.mixpanel.android.mpmetrics.MixpanelAPI

class MixpanelProfile(
    private val mixpanel: MixpanelAPI
) : PropertySink<MixpanelAPI> {
    private val tracker: MixpanelAPI = mixpanel

    /**
     * Fetched once at construction and reused for every write.
     */
    private val mpPeople = mixpanel.people

    override fun setProperties(properties: Map<String, Any>) {
        mpPeople.setMap(properties)
    }

    override fun setProperty(key: String, value: Any) {
        mpPeople.set(key, value)
    }
}
