// Stand-in for Crashlytics Answers' SignUpEvent (not served): a sign-up with its outcome.
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {
    private boolean success;

    public SignUpEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "sign up success=" + success + " " + attributes;
    }
}
