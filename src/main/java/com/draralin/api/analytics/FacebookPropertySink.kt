/*
 * Pushes user properties to Facebook as a bundle through the static updateUserProperties call,
 * with a single property wrapped into a one-entry map. Results come back asynchronously to one
 * shared callback object, which only logs failures.
 */
package com.draralin.api.analytics

import timber.log.Timber
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.appevents.AppEventsLogger
import com.draralin.api.util.toBundle

class FacebookPropertySink(private val underlying: AppEventsLogger) : PropertySink<AppEventsLogger> {
    /**
     * Each single property becomes its own update request.
     */
    override fun setProperty(key : String, value : Any) = setProperties(mapOf(key to value))

    override fun setProperties(properties: Map<String, Any>) {
        AppEventsLogger.updateUserProperties(properties.toBundle(), FacebookUpdateCallback)
    }

    /**
     * Successful responses are ignored. An error is logged with its category, codes, type and
     * messages, and the exception is attached when present.
     */
    private object FacebookUpdateCallback : GraphRequest.Callback {
        override fun onCompleted(resp : GraphResponse) {
            val error = resp.error
            if (error != null) {
                if (error.exception != null)
                    Timber.e(error.exception, "Facebook analytics update user property error - cat:%s - code:%s(%s) - type:%s - message:%s - recovery:%s - user title:%s - user message:%s",
                            error.category.name, error.errorCode, error.subErrorCode, error.errorType, error.errorMessage, error.errorRecoveryMessage, error.errorUserMessage, error.errorUserTitle)
                else
                    Timber.e("Facebook analytics update user property error - cat:%s - code:%s(%s) - type:%s - message:%s - recovery:%s - user title:%s - user message:%s",
                            error.category.name, error.errorCode, error.subErrorCode, error.errorType, error.errorMessage, error.errorRecoveryMessage, error.errorUserMessage, error.errorUserTitle)
            }
        }
    }
}
