/*
 * Timber tree that sends log lines to Crashlytics. Warnings and worse get the throwable's message
 * added, and any throwable is also reported as an exception.
 */
package com.draralin.logging.crash.report

import android.util.Log
import timber.log.Timber
import com.crashlytics.android.Crashlytics

class CrashlyticsTree(logLevel: Int) : Timber.Tree() {
    /**
     * For example, logLevel Log.WARN (5) gives 4, so only WARN, ERROR and ASSERT pass isLoggable.
     */
    private val minPriority = logLevel - 1

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority > minPriority
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        when (priority) {
            Log.WARN, Log.ERROR, Log.ASSERT ->
                Crashlytics.log(priority, tag, formatMessage(message, t))
            else -> Crashlytics.log(priority, tag, message)
        }
        if (t != null) {
            Crashlytics.logException(t)
        }
    }
}
