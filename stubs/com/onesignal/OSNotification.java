// Stand-in for OneSignal's OSNotification (not served): the fields the app's handlers read.
package com.onesignal;

import java.util.List;

public class OSNotification {
    public enum DisplayType {
        Notification, None
    }

    public boolean isAppInFocus;
    public boolean shown;
    public OSNotificationPayload payload;
    public DisplayType displayType;
    public List<OSNotificationPayload> groupedNotifications;
}
