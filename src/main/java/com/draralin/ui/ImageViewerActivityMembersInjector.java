/*
 * Fills the analytics field of an ImageViewerActivity: injectMembers casts the raw Object and
 * delegates, injectImageViewerActivity asks the stored provider for a value on each call, and the
 * static injectAnalytics only assigns it.
 */
package com.draralin.ui;

import com.draralin.analytics.AnalyticsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ImageViewerActivityMembersInjector implements MembersInjector {
  private Provider<AnalyticsManager> analyticsProvider;

  public ImageViewerActivityMembersInjector(Provider<AnalyticsManager> analyticsProvider) {
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // An argument that is not an ImageViewerActivity fails here with ClassCastException before any
    // field is written.
    injectImageViewerActivity((ImageViewerActivity) instance);
  }

  public void injectImageViewerActivity(ImageViewerActivity instance) {
    injectAnalytics(instance, analyticsProvider.get());
  }

  public static void injectAnalytics(ImageViewerActivity instance, AnalyticsManager analytics) {
    instance.analyticsManager = analytics;
  }
}
