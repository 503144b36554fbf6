// Stand-in for Taplytics' experiments-updated listener (not served).
package com.taplytics.sdk;

public interface TaplyticsExperimentsUpdatedListener {
    void onExperimentUpdate();
}
