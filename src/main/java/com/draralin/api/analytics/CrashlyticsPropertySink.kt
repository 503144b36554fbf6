/*
 * Writes user properties into Crashlytics custom keys, picking the typed setter by the value's
 * runtime type; bulk updates go through the same per-key path.
 */
package com.draralin.api.analytics

import timber.log.Timber
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import java.util.Date

class CrashlyticsPropertySink(val underlying: Crashlytics) : PropertySink<Crashlytics> {
    private val core : CrashlyticsCore = underlying.core

    override fun setProperty(key : String, value : Any) {
        // A String under key "name" sets the user name instead of a key; a Date is stored as epoch
        // milliseconds; any other type is logged and dropped.
        when (value) {
            is String -> if (key == "name") core.setUserName(value) else core.setString(key, value)
            is Int -> core.setInt(key, value)
            is Long -> core.setLong(key, value)
            is Double -> core.setDouble(key, value)
            is Float -> core.setFloat(key, value)
            is Boolean -> core.setBool(key, value)
            is Date -> core.setLong(key, value.time)
            else -> Timber.w("Unsupported type:%s=%s for %s to set Crashlytics properties", value, value.javaClass.simpleName, key)
        }
    }

    override fun setProperties(properties: Map<String, Any>) {
        for ((key, value) in properties) {
            setProperty(key, value)
        }
    }
}
