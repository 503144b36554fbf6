// Stand-in for OneSignal's OSNotificationReceivedResult (not served): what an extender service is given.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
    /**
     * Always false from deliverPush.
     */
    public boolean restoring;
    public boolean isAppInFocus;

    OSNotificationReceivedResult(OSNotificationPayload payload, boolean restoring, boolean isAppInFocus) {
        this.payload = payload;
        this.restoring = restoring;
        this.isAppInFocus = isAppInFocus;
    }
}
