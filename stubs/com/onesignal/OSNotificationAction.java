// Stand-in for OneSignal's OSNotificationAction (not served): a tap that opened the notification.
package com.onesignal;

public class OSNotificationAction {
    @Override
    public String toString() {
        return "Opened";
    }
}
