/*
 * Sets the analyticsManager field of an IntroAudioActivity, either from the constructor's provider
 * through injectMembers and injectActivity or from a caller's value through the static
 * setAnalytics.
 */
package com.draralin.ui.register.record;

import com.draralin.analytics.AnalyticsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IntroAudioActivityMembersInjector implements MembersInjector {
  private Provider<AnalyticsManager> analyticsProvider;

  public IntroAudioActivityMembersInjector(Provider<AnalyticsManager> analyticsProvider) {
    this.analyticsProvider = analyticsProvider;
  }


    @Override
  public void injectMembers(Object instance) {
    // An argument of any other type throws ClassCastException here.
    injectActivity((IntroAudioActivity) instance);
  }

  public void injectActivity(IntroAudioActivity activity) {
    activity.analyticsManager=analyticsProvider.get();
  }

    public static void setAnalytics(IntroAudioActivity activity, AnalyticsManager analyticsManager) {
        activity.analyticsManager= analyticsManager;
    }

}
