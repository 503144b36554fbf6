/*
 * Fills the analytics manager of a CreateMatchActivity: injectMembers casts the raw Object and
 * delegates, injectCreateMatchActivity fetches a value from the provider on each call, and the
 * static setter assigns it.
 */
package com.draralin.ui.match.story.create;

import com.draralin.analytics.AnalyticsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CreateMatchActivityMembersInjector implements MembersInjector {
  private Provider<AnalyticsManager> analyticsProvider;

  public CreateMatchActivityMembersInjector(Provider<AnalyticsManager> analyticsProvider) {
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // Passing any other type throws ClassCastException here, before the provider is asked for
    // anything.
    injectCreateMatchActivity((CreateMatchActivity) instance);
  }

  public void injectCreateMatchActivity(CreateMatchActivity instance) {
    injectAnalyticsManager(instance, analyticsProvider.get());
  }

  public static void injectAnalyticsManager(CreateMatchActivity instance, AnalyticsManager analytics) {
    instance.analyticsManager = analytics;
  }
}
