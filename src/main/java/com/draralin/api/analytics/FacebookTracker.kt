/*
 * Logs events to the Facebook app events logger. The property map is turned into a bundle, and the
 * logEvent overload is chosen by which of value and parameters are present. User ids go through
 * the static setUserID; super properties and timing are no-ops.
 */
package com.draralin.api.analytics

import android.os.Bundle
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.draralin.api.util.toBundle

class FacebookTracker(override val underlying : AppEventsLogger) : Tracker<AppEventsLogger> {
    override val propertySink : PropertySink<AppEventsLogger> = FacebookPropertySink(underlying)
    override val superProperties : Map<String, Any> = emptyMap()

    override fun track(eventName : String, properties : Map<String, Any>?) {
        val params : Bundle?
        val valueToSum : Double?

        if (properties == null || properties.isEmpty())
        {
            params = null
            valueToSum = null
        }
        else
        {
            params = properties.toBundle()
            // The "num" entry becomes the value to sum and is removed from the parameters, e.g.
            // {num=5, level=2} gives 5.0 and {level=2}; it must be a Number or the cast throws.
            if (properties.containsKey("num"))
            {
                valueToSum = (properties["num"] as Number).toDouble()
                params.remove("num")
            }
            else
            {
                valueToSum = null
            }
        }

        // Register also logs Facebook's standard completed-registration event with the same value
        // and parameters.
        if (eventName == "Register")
        {
            logToFacebook(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, valueToSum, params)
        }

        logToFacebook(eventName, valueToSum, params)
    }

    private fun logToFacebook(name : String, valueToSum : Double?, params : Bundle?)
    {
        if (valueToSum != null)
        {
            // A bundle that only held "num" is empty here, so the value-only overload is used.
            if (params?.isEmpty == false)
            {
                underlying.logEvent(name, valueToSum, params)
            }
            else
            {
                underlying.logEvent(name, valueToSum)
            }
        }
        else if (params?.isEmpty == false)
        {
            underlying.logEvent(name, params)
        }
        else
        {
            underlying.logEvent(name)
        }
    }

    override fun setUserId(id: String) {
        AppEventsLogger.setUserID(id)
    }

    override fun registerSuperProperties(properties : Map<String, Any>) {}

    override fun incrementSuperProperty(name : String) : Int = 0

    override fun timeEvent(eventName : String) {}

    override fun getElapsedTime(eventName : String) : Double = 0.0

    override fun clearSuperProperties() {}
}
