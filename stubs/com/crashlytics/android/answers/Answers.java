// Stand-in for Crashlytics Answers (not served): logs the events it gets.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    public void logCustom(CustomEvent event) {
        Log.d("Answers", "logCustom " + event);
    }

    public void logSignUp(SignUpEvent event) {
        Log.d("Answers", "logSignUp " + event);
    }
}
