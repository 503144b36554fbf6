package com.draralin.ui.match;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets a MatchFragment's analytics and preference fields. Analytics is fetched first.
 */
public final class MatchFragmentMembersInjector implements MembersInjector {
  private Provider<AnalyticsManager> analyticsProvider;

  private Provider<PreferenceStore> modelProvider;

  @Override
  public void injectMembers(Object instance) {
    // The cast throws for any instance that is not a MatchFragment.
    injectMatchFragment((MatchFragment) instance);
  }

  public void injectMatchFragment(MatchFragment instance) {
    injectAnalytics(instance, analyticsProvider.get());
    injectModel(instance, modelProvider.get());
  }

  public static void injectAnalytics(MatchFragment instance, AnalyticsManager analytics) {
    instance.analyticsManager = analytics;
  }

  public static void injectModel(MatchFragment instance, PreferenceStore model) {
    // The PreferenceStore goes into the field named sharedPreference.
    instance.sharedPreference = model;
  }
}
