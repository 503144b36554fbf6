/*
 * Fills a MatchFragment's analytics manager and preference store: injectMembers casts the raw
 * Object, injectMatchFragment takes one value from each provider per call, and two static setters
 * assign them.
 */
package com.draralin.ui.match;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MatchFragmentMembersInjector implements MembersInjector {
  private Provider<AnalyticsManager> analyticsProvider;

  private Provider<PreferenceStore> modelProvider;

  public MatchFragmentMembersInjector(
      Provider<AnalyticsManager> analyticsProvider,
      Provider<PreferenceStore> modelProvider) {
    this.analyticsProvider = analyticsProvider;
    this.modelProvider = modelProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectMatchFragment((MatchFragment) instance);
  }

  /**
   * Analytics is fetched and assigned before preferences; if the preference provider throws,
   * analyticsManager is already set.
   */
  public void injectMatchFragment(MatchFragment instance) {
    injectAnalyticsManager(instance, analyticsProvider.get());
    injectPreferenceStore(instance, modelProvider.get());
  }

  public static void injectAnalyticsManager(MatchFragment instance, AnalyticsManager analytics) {
    instance.analyticsManager = analytics;
  }

  /**
   * The PreferenceStore goes into a field named sharedPreference.
   */
  public static void injectPreferenceStore(MatchFragment instance, PreferenceStore model) {
    instance.sharedPreference = model;
  }
}
