// Stand-in for Crashlytics Answers' CustomEvent (not served): a named event.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
