// Stand-in for Crashlytics' CrashlyticsCore (not served): logs the keys and user details it is given.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "CrashlyticsCore";
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Only writes the key and value to the debug log, unlike Crashlytics, which keeps them as
     * custom keys sent with crash reports.
     */
    private void set(String key, Object value) {
        if (!disabled) {
            Log.d(TAG, key + "=" + value);
        }
    }

    public void setString(String key, String value) {
        set(key, value);
    }

    public void setInt(String key, int value) {
        set(key, value);
    }

    public void setLong(String key, long value) {
        set(key, value);
    }

    public void setDouble(String key, double value) {
        set(key, value);
    }

    public void setFloat(String key, float value) {
        set(key, value);
    }

    public void setBool(String key, boolean value) {
        set(key, value);
    }

    public void setUserIdentifier(String identifier) {
        set("user identifier", identifier);
    }

    public void setUserName(String name) {
        set("user name", name);
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
