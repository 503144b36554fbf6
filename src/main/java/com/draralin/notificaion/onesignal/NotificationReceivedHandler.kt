/*
 * Runs when OneSignal delivers a notification and logs its state and payload. Only while the app
 * is in the foreground, it turns three specific type/sub_type pairs into an in-app alert. Each
 * pair maps to its own alert key, which is passed with the payload's room_id to
 * MainActivity.createAlertIntent, and the activity is started from the injected context. Any other
 * payload, or any payload received in the background, is only logged.
 */
package com.draralin.notificaion.onesignal

import android.content.Context
import android.content.Intent
import timber.log.Timber
import com.onesignal.OSNotification
import com.onesignal.OneSignal
import com.draralin.analytics.AnalyticsManager
import com.draralin.ui.main.MainActivity
import dagger.Lazy
import javax.inject.Inject

class NotificationReceivedHandler: OneSignal.NotificationReceivedHandler {
    /**
     * Injected lateinit fields; using context before injection fails with
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var context: Context
    @Inject lateinit var analyticsManagerLazy: Lazy<AnalyticsManager>

    override fun notificationReceived(notification: OSNotification) {
        val openPayload = notification.payload
        val data = openPayload.additionalData

        // Both log lines run for every notification before any routing decision, so payloads that
        // open an alert are logged too.
        Timber.d("NotificationReceivedHandler - foreground:%s - notification: shown:%s - display type:%s " +
                        "grouped notification:%s",
                notification.isAppInFocus, notification.shown, notification.displayType, notification.groupedNotifications)

        Timber.d("Payload - Title:%s - Body:%s - Data:%s - launchUrl:%s - " +
                        "group:%s - group message:%s - small icon:%s - large icon:%s - " +
                        "big picture:%s - action buttons:%s",
                openPayload.title, openPayload.body, openPayload.additionalData, openPayload.launchURL, openPayload.groupKey,
                openPayload.groupMessage, openPayload.smallIcon, openPayload.largeIcon, openPayload.bigPicture, openPayload.actionButtons)

        // Show an in-app alert for some notification types
        data?.let {
            // optString returns an empty string when the key is absent, which matches no branch
            // and so ends the method quietly.
            val type = it.optString("type")
            val subType = it.optString("sub_type")

            // The notification is in the foreground
            // so we a recieved handler should decide what we want
            // to do.
            if (notification.isAppInFocus) {
                // Routing needs both fields to match. For example, type close_friend_accept with
                // sub_type close_friend_accept_single opens alert_close_friend_accept, but the
                // same type with any other sub_type does nothing.
                when (type) {
                    "close_friend_accept" -> {
                        when (subType) {
                            // Display a close friend accept notification
                            "close_friend_accept_single" -> {
                                // getString throws a JSONException if room_id is missing, so these
                                // payloads must include it.
                                val roomId = openPayload.additionalData.getString("room_id")
                                val intent = MainActivity.createAlertIntent(context,
                                        "alert_close_friend_accept", roomId)

                                // Assigning flags replaces any flags set by createAlertIntent;
                                // NEW_TASK is kept because the injected context may not be an
                                // Activity.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                context.startActivity(intent)
                                return
                            }
                        }
                    }

                    "accept" -> {
                        when (subType) {
                            // Display an accept notification
                            "accept_single" -> {
                                val roomId = openPayload.additionalData.getString("room_id")
                                val intent = MainActivity.createAlertIntent(context,
                                        "alert_accept_single", roomId)

                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                context.startActivity(intent)
                                return
                            }
                        }
                    }

                    "close_friend_request" -> {
                        when (subType) {
                            // Display a close friend request notification
                            "close_friend_request_single" -> {
                                val roomId = openPayload.additionalData.getString("room_id")
                                val intent = MainActivity.createAlertIntent(context,
                                        "alert_close_friend_request", roomId)

                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                context.startActivity(intent)
                                return
                            }
                        }
                    }
                }
            }
        }
    }
}
