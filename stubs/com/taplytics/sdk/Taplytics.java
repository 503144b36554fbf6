// Stand-in for Taplytics (not served): runs no experiments, logs events and attributes, calls the listeners back.
package com.taplytics.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;

public class Taplytics {
    private static final String TAG = "Taplytics";
    private static boolean started;
    private static TaplyticsExperimentsUpdatedListener updatedListener;

    private Taplytics() {
    }

    /** Experiments are "loaded" at once (there are none); a listener already set hears of it. */
    public static synchronized void startTaplytics(Context context, String apiKey) {
        // The API key is ignored and nothing is fetched from Taplytics' servers.
        Log.d(TAG, "startTaplytics");
        started = true;
        notifyUpdated(updatedListener);
    }

    public static synchronized void setTaplyticsExperimentsUpdatedListener(TaplyticsExperimentsUpdatedListener listener) {
        updatedListener = listener;
        if (started) {
            notifyUpdated(listener);
        }
    }

    private static void notifyUpdated(final TaplyticsExperimentsUpdatedListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onExperimentUpdate);
        }
    }

    public static void getRunningExperimentsAndVariations(final TaplyticsRunningExperimentsListener listener) {
        // Always an empty map, where Taplytics lists the experiments and variations the user is
        // in.
        new Handler(Looper.getMainLooper()).post(() -> listener.runningExperimentsAndVariation(Collections.<String, String>emptyMap()));
    }

    public static void logEvent(String name) {
        Log.d(TAG, "logEvent " + name);
    }

    public static void logEvent(String name, Number value, JSONObject metaData) {
        Log.d(TAG, "logEvent " + name + " " + value + " " + metaData);
    }

    public static void setUserAttributes(JSONObject attributes) {
        Log.d(TAG, "setUserAttributes " + attributes);
    }
}
