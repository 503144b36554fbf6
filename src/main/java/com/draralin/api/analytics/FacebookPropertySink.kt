package com.draralin.api.analytics

import b.a.a_2
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.appevents.AppEventsLogger
import com.draralin.api.util.toBundle

/**
 * A single property is sent as a one-entry map, so each call is its own user-property update.
 */
class FacebookPropertySink(private val underlying: AppEventsLogger) : PropertySink<AppEventsLogger> {
    override fun setProperty(key : String, value : Any) = setProperties(mapOf(key to value))

    override fun setProperties(properties: Map<String, Any>) {
        AppEventsLogger.updateUserProperties(properties.toBundle(), FacebookUpdateCallback)
    }

    /**
     * The update runs asynchronously. Errors are only logged and never reach the caller.
     */
    private object FacebookUpdateCallback : GraphRequest.Callback {
        override fun onCompleted(resp : GraphResponse) {
            val error = resp.a()
            if (error != null) {
                // The overload that takes the exception is used when one is attached, so the stack
                // trace is kept.
                if (error.k() != null)
                    a_2.c(error.k(), "Facebook analytics update user property error - cat:%s - code:%s(%s) - type:%s - message:%s - recovery:%s - user title:%s - user message:%s",
                            error.a().name, error.c(), error.d(), error.e(), error.f(), error.g(), error.i(), error.h())
                else
                    a_2.c("Facebook analytics update user property error - cat:%s - code:%s(%s) - type:%s - message:%s - recovery:%s - user title:%s - user message:%s",
                            error.a().name, error.c(), error.d(), error.e(), error.f(), error.g(), error.i(), error.h())
            }
        }
    }
}
