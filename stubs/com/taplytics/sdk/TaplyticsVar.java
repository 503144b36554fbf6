// Stand-in for Taplytics' TaplyticsVar (not served): no variation is running, so a variable gives its default.
package com.taplytics.sdk;

public class TaplyticsVar<T> {
    private final T defaultValue;

    public TaplyticsVar(String name, T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T get() {
        return defaultValue;
    }
}
