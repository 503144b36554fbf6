/*
 * Sets the analyticsManager field of an AnalyticsManagerImpl.Companion.TrackJob through Dagger's
 * MembersInjector contract: injectMembers casts the raw Object, injectJob takes one value from the
 * provider, and the static setter writes it.
 */
package com.draralin.analytics;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class TrackJobInjector implements MembersInjector {
    private Provider<AnalyticsManager> analyticsManagerProvider;

    public TrackJobInjector(Provider<AnalyticsManager> analyticsManagerProvider) {
        this.analyticsManagerProvider = analyticsManagerProvider;
    }

    @Override
    public void injectMembers(Object instance) {
        injectJob((AnalyticsManagerImpl.Companion.TrackJob) instance);
    }

    public void injectJob(AnalyticsManagerImpl.Companion.TrackJob instance) {
        // The provider is called on every injection, so each job gets whatever the provider
        // returns at that moment.
        setAnalyticsManager(instance, analyticsManagerProvider.get());
    }

    public static void setAnalyticsManager(AnalyticsManagerImpl.Companion.TrackJob instance, AnalyticsManager analyticsManager) {
        instance.analyticsManager = analyticsManager;
    }
}
