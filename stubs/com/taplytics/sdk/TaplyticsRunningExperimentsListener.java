// Stand-in for Taplytics' running-experiments listener (not served).
package com.taplytics.sdk;

import java.util.Map;

public interface TaplyticsRunningExperimentsListener {
    void runningExperimentsAndVariation(Map<String, String> experimentsAndVariations);
}
