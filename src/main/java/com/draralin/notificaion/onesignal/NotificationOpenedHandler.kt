/*
 * Reacts to a user tapping a OneSignal notification by routing into the app or an ACTION_VIEW
 * target. The extra data's type and sub_type are recorded in the companion for other code to read.
 * A system/less_competition payload opens MainActivity's tour screen and stops there; otherwise a
 * non-blank launch URL is opened with ACTION_VIEW. Both injected fields are lateinit and must be
 * filled before notificationOpened runs.
 */
package com.draralin.notificaion.onesignal

import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber
import com.onesignal.OneSignal
import com.onesignal.OSNotificationOpenResult
import com.draralin.analytics.AnalyticsManager
import com.draralin.ui.main.MainActivity
import dagger.Lazy
import javax.inject.Inject

class NotificationOpenedHandler: OneSignal.NotificationOpenedHandler {
    @Inject lateinit var context: Context
    @Inject lateinit var analyticsManagerLazy: Lazy<AnalyticsManager>

    companion object {
        // Readable everywhere but set only here; Volatile makes a write from the callback thread
        // visible to readers on other threads. Empty strings are stored as null.
        @Volatile var lastType: String? = null
            private set
        private var lastSubType: String? = null
    }

    override fun notificationOpened(result: OSNotificationOpenResult) {
        val osNotification = result.notification
        val openPayload = osNotification.payload
        openPayload.additionalData?.let {
            val type = it.optString("type")
            val subType = it.optString("sub_type")
            lastType =  if (type.isEmpty()) null else type
            lastSubType =  if (subType.isEmpty()) null else subType
            if (type == "system" && subType == "less_competition") {
                // getInt throws a JSONException if view_count or duration_in_hours is missing or
                // not a number, so these payloads must carry both.
                val viewCount = it.getInt("view_count")
                val durationInHours = it.getInt("duration_in_hours")

                // Start main activity with tour intent
                val intent = MainActivity.createTourIntent(
                        context,
                        durationInHours,
                        viewCount)
                // NEW_TASK is needed because the injected context may not be an Activity;
                // REORDER_TO_FRONT brings a running MainActivity forward instead of stacking
                // another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                context.startActivity(intent)
                return
            }
        }

        if (openPayload.launchURL != null && (openPayload.launchURL?.isNotBlank() == true)) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // Trimmed so leading or trailing spaces in the payload do not end up in the parsed
            // Uri.
            intent.data = Uri.parse(openPayload.launchURL.trim())
            context.startActivity(intent)
        }

        Timber.d(
                "NotificationOpenedHandler - foreground:%s - notification: shown:%s - display type:%s " +
                        "grouped notification:%s - action:%s",
                osNotification.isAppInFocus, osNotification.shown, osNotification.displayType, osNotification.groupedNotifications, result.action)

        Timber.d(
                "Payload - Title:%s - Body:%s - Data:%s - launchUrl:%s - " +
                        "group:%s - group message:%s - small icon:%s - large icon:%s - " +
                        "big picture:%s - action buttons:%s",
                openPayload.title, openPayload.body, openPayload.additionalData, openPayload.launchURL, openPayload.groupKey,
                openPayload.groupMessage, openPayload.smallIcon, openPayload.largeIcon, openPayload.bigPicture, openPayload.actionButtons)
    }
}
