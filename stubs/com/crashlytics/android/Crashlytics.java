// Stand-in for Crashlytics (not served): a Fabric kit that logs the messages and exceptions it gets.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    public final CrashlyticsCore core;
    public final Answers answers;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
        this.answers = new Answers();
    }

    /** The kit given to Fabric.with; before that, a default kit. */
    public static Crashlytics getInstance() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        return kit != null ? kit : new Builder().build();
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, TAG, tag + ": " + msg);
    }

    /**
     * Only written to logcat here; Crashlytics also records it as a non-fatal issue.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
