/*
 * Decides, for each incoming OneSignal push, whether the app handles it silently or lets OneSignal
 * display it: returning true from onNotificationProcessing suppresses display, and false lets it
 * show. Payloads typed system/less_competition are shown only on devices whose default language is
 * Chinese. Payloads with extra data that arrive while the app is in the foreground are kept from
 * display.
 */
package com.draralin.notificaion.onesignal

import timber.log.Timber
import com.onesignal.OSNotificationReceivedResult
import com.onesignal.NotificationExtenderService
import java.util.Locale

class DraralinNotificationExtenderService : NotificationExtenderService() {
    override fun onNotificationProcessing(notification: OSNotificationReceivedResult): Boolean {
        val openPayload = notification.payload
        openPayload.additionalData?.let {
            // optString yields an empty string for a missing key, so absent fields simply fail the
            // comparisons below.
            val type = it.optString("type")
            val subType = it.optString("sub_type")
            // Less competition notifications depend on the device language
            if (type == "system" && subType == "less_competition") {
                val deviceLocale = Locale.getDefault()
                return deviceLocale.language != "zh"
            }

            if (notification.isAppInFocus) {
                return type != "system" || subType != "less_competition"
            }
        }

        // Logging is reached only when there is no additional data or the app is in the
        // background.
        Timber.d("NotificationExtenderService - foreground:%s - restoring:%s",
                notification.isAppInFocus, notification.restoring)
        Timber.d(
                "Payload - Title:%s - Body:%s - Data:%s - launchUrl:%s - group:%s - " +
                        "group message:%s - small icon:%s - large icon:%s - big picture:%s " +
                        "- action buttons:%s",
                openPayload.title, openPayload.body, openPayload.additionalData, openPayload.launchURL, openPayload.groupKey,
                openPayload.groupMessage, openPayload.smallIcon, openPayload.largeIcon, openPayload.bigPicture, openPayload.actionButtons)

        return false
    }
}
