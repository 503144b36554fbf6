// Stand-in for OneSignal's OSNotificationPayload (not served): the fields the app's handlers read.
package com.onesignal;

import org.json.JSONObject;

import java.util.List;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
    /**
     * Only title, body, data and launchURL get set.
     */
    public String smallIcon;
    public String largeIcon;
    public String bigPicture;
    public String launchURL;
    public String groupKey;
    public String groupMessage;
    public List<String> actionButtons;

    OSNotificationPayload(String title, String body, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }

    @Override
    public String toString() {
        return "title:" + title + " body:" + body + " data:" + additionalData;
    }
}
