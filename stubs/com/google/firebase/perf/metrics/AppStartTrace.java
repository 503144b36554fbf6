// Stand-in for Firebase Performance's AppStartTrace (not served): logs the activity lifecycle marks.
package com.google.firebase.perf.metrics;

import android.util.Log;

/**
 * Only logs; no start trace is recorded.
 */
public class AppStartTrace {
    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
        Log.v("FirebasePerformance", "onCreate " + activity);
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        Log.v("FirebasePerformance", "onStart " + activity);
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        Log.v("FirebasePerformance", "onResume " + activity);
    }
}
