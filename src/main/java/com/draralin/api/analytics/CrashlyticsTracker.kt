/*
 * Sends events to Crashlytics Answers as custom events, with attributes converted from the
 * property map, and sets the user identifier on the Crashlytics core. Super properties and timing
 * are not supported here. Those methods do nothing or return zero, so a caller that needs them
 * must read them from another tracker.
 */
package com.draralin.api.analytics

import timber.log.Timber
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.AnswersEvent
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.SignUpEvent

class CrashlyticsTracker(override val underlying : Crashlytics) : Tracker<Crashlytics> {
    private val answers : Answers = underlying.answers
    override val propertySink : PropertySink<Crashlytics> = CrashlyticsPropertySink(underlying)
    override val superProperties : Map<String, Any> = emptyMap()

    override fun track(eventName : String, properties : Map<String, Any>?) {
        // A "Register" event is logged twice: once as a successful sign-up and once as a custom
        // event.
        if (eventName == "Register") {
            val signUpEvent = SignUpEvent().putSuccess(true)
            applyAttributes(signUpEvent, properties)
            answers.logSignUp(signUpEvent)
        }

        val customEvent = CustomEvent(eventName)
        applyAttributes(customEvent, properties)
        answers.logCustom(customEvent)
    }

    /**
     * Strings and numbers pass unchanged and booleans become 1 or 0, e.g. {premium=true} gives
     * premium=1; other types are logged and skipped. A null or empty map adds nothing.
     */
    private fun <Internal : AnswersEvent<Internal>> applyAttributes(event: AnswersEvent<Internal>, properties: Map<String, Any>?) {
        properties?.let {
            if (it.isEmpty()) return

            for ((key, value) in it) {
                if (value != null) {
                    if (value is String) {
                        event.putCustomAttribute(key, value)
                    } else if (value is Number) {
                        event.putCustomAttribute(key, value)
                    } else if (value is Boolean) {
                        event.putCustomAttribute(key, if (value) 1 else 0)
                    } else Timber.w("Unsupported type:%s=%s for %s to set Crashlytics event property", value, value.javaClass.simpleName, key)
                }
            }
        }
    }

    override fun setUserId(id: String) {
        underlying.core.setUserIdentifier(id)
    }

    override fun registerSuperProperties(properties : Map<String, Any>) {}

    override fun incrementSuperProperty(name : String) : Int = 0

    override fun timeEvent(eventName : String) {}

    override fun getElapsedTime(eventName : String) : Double = 0.0

    override fun clearSuperProperties() {}
}
