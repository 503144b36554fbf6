// Stand-in for OneSignal's NotificationExtenderService (not served): OneSignal.deliverPush asks it whether to show a push.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Made via newInstance: no Context.
 */
public abstract class NotificationExtenderService extends Service {
    /** True keeps the notification from being displayed. */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
