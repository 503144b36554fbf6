// Stand-in for OneSignal (not served): keeps the handlers and settings; deliverPush/openPush hand a push to them.
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

public class OneSignal {
    private static final String TAG = "OneSignal";

    private static Context appContext;
    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;
    private static String userId;
    private static int resumedActivities;
    private static OSNotification lastPush;

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler opened;
        private NotificationReceivedHandler received;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.Notification;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public Builder setInFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public void init() {
            OneSignal.init(this);
        }
    }

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * Only the handlers are kept: no device is registered with OneSignal's servers, and the
     * in-focus display option is logged but never consulted, while OneSignal uses it to choose how
     * a push shows while the app is in front.
     */
    private static synchronized void init(Builder builder) {
        Log.d(TAG, "init - in focus displaying " + builder.displayOption);
        openedHandler = builder.opened;
        receivedHandler = builder.received;
        Context context = builder.context.getApplicationContext();
        if (context != appContext) {
            appContext = context;
            resumedActivities = 0;
            if (appContext instanceof Application) {
                ((Application) appContext).registerActivityLifecycleCallbacks(new FocusTracker());
            }
        }
    }

    /** Answers, on the main thread, the id of this device (made once and kept) and no registration id. */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        // The id is a random UUID made on this device, not a player id issued by OneSignal's
        // servers, so it matches no device there.
        final String id = getUserId();
        onMain(() -> handler.idsAvailable(id, null));
    }

    private static synchronized String getUserId() {
        if (userId == null) {
            SharedPreferences prefs = appContext == null ? null : appContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            userId = prefs == null ? null : prefs.getString("user_id", null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                if (prefs != null) {
                    prefs.edit().putString("user_id", userId).apply();
                }
            }
        }
        return userId;
    }

    /**
     * Only logged; OneSignal applies this setting to the sound of the notifications it builds.
     */
    public static void enableSound(boolean enable) {
        Log.d(TAG, "enableSound " + enable);
    }

    public static void enableVibrate(boolean enable) {
        Log.d(TAG, "enableVibrate " + enable);
    }

    /**
     * The tags are only logged; OneSignal sends them to its servers for this device.
     */
    public static void sendTags(JSONObject tags) {
        Log.d(TAG, "sendTags " + tags);
    }

    /**
     * Delivers a push as if it had just arrived: the app's NotificationExtenderService (the service
     * its manifest registers for "com.onesignal.NotificationExtender") decides whether it is shown,
     * then the received handler gets it, on the main thread. Returns the notification, for openPush.
     */
    public static OSNotification deliverPush(String title, String body, JSONObject additionalData) {
        return deliverPush(title, body, additionalData, null);
    }

    /** As above, with the launch URL that the push opens. */
    public static OSNotification deliverPush(String title, String body, JSONObject additionalData, String launchURL) {
        final OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload(title, body, additionalData);
        notification.payload.launchURL = launchURL;
        notification.isAppInFocus = isAppInFocus();
        lastPush = notification;
        onMain(() -> {
            notification.shown = !extenderHandles(notification);
            notification.displayType = notification.shown ? OSNotification.DisplayType.Notification : OSNotification.DisplayType.None;
            Log.d(TAG, "push received - " + notification.payload + " - shown:" + notification.shown);
            NotificationReceivedHandler handler = receivedHandler;
            if (handler != null) {
                handler.notificationReceived(notification);
            }
        });
        return notification;
    }

    /** The push delivered last, for openPush. */
    public static OSNotification lastPush() {
        return lastPush;
    }

    /** Opens a delivered push as if the user tapped it: the opened handler gets it on the main thread. */
    public static void openPush(final OSNotification notification) {
        onMain(() -> {
            Log.d(TAG, "push opened - " + notification.payload);
            NotificationOpenedHandler handler = openedHandler;
            if (handler != null) {
                handler.notificationOpened(new OSNotificationOpenResult(notification, new OSNotificationAction()));
            }
        });
    }

    /** True when the extender service asks that the push not be displayed. */
    private static boolean extenderHandles(OSNotification notification) {
        if (appContext == null) {
            return false;
        }
        Intent intent = new Intent("com.onesignal.NotificationExtender").setPackage(appContext.getPackageName());
        List<ResolveInfo> services = appContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return false;
        }
        try {
            // The service class is made with newInstance and never started, so it has no Context
            // of its own, unlike the service OneSignal starts; only the first matching service is
            // used.
            NotificationExtenderService extender = (NotificationExtenderService)
                    Class.forName(services.get(0).serviceInfo.name).newInstance();
            // restoring is always false here.
            return extender.onNotificationProcessing(
                    new OSNotificationReceivedResult(notification.payload, false, notification.isAppInFocus));
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.w(TAG, "NotificationExtenderService not usable", e);
            return false;
        }
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static synchronized boolean isAppInFocus() {
        return resumedActivities > 0;
    }

    private static final class FocusTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            synchronized (OneSignal.class) {
                resumedActivities++;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            synchronized (OneSignal.class) {
                // an activity resumed before init is not counted
                resumedActivities = Math.max(0, resumedActivities - 1);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
