/*
 * Builds the CompositeTracker from four analytics sources: FirebaseAnalytics, MixpanelAPI,
 * TaplyticsClient and AppEventsLogger. provide takes one instance from each provider and passes
 * all four to AppModule.provideIntegratedAnalytics. Unlike the Lazy-based factories in this
 * package, it resolves every provider eagerly on each call, so any work those providers do happens
 * while the tracker is being built.
 */
package com.draralin;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.draralin.api.analytics.CompositeTracker;
import com.draralin.api.analytics.TaplyticsClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AnalyticsAggregatorFactory implements Factory {
  private final AppModule module;
  private final Provider<FirebaseAnalytics> firebaseProvider;
  private final Provider<MixpanelAPI> mixpanelProvider;
  private final Provider<TaplyticsClient> analyticsEventsProvider;
  private final Provider<AppEventsLogger> facebookProvider;

  @Override
  public Object get() {
    return provide();
  }

  public AnalyticsAggregatorFactory(
      AppModule module,
      Provider<FirebaseAnalytics> firebaseProvider,
      Provider<MixpanelAPI> mixpanelProvider,
      Provider<TaplyticsClient> analyticsEventsProvider,
      Provider<AppEventsLogger> facebookProvider) {
    this.module = module;
    this.firebaseProvider = firebaseProvider;
    this.mixpanelProvider = mixpanelProvider;
    this.analyticsEventsProvider = analyticsEventsProvider;
    this.facebookProvider = facebookProvider;
  }

  public CompositeTracker provide() {
    // The providers are read in argument order: Firebase, Mixpanel, the events client, then the
    // Facebook logger. If any one of them throws, the module is never called. A null tracker
    // throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideIntegratedAnalytics(
            firebaseProvider.get(),
            mixpanelProvider.get(),
            analyticsEventsProvider.get(),
            facebookProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AnalyticsAggregatorFactory create(
      AppModule module,
      Provider<FirebaseAnalytics> firebaseProvider,
      Provider<MixpanelAPI> mixpanelProvider,
      Provider<TaplyticsClient> analyticsEventsProvider,
      Provider<AppEventsLogger> facebookProvider) {
    return new AnalyticsAggregatorFactory(
        module,
        firebaseProvider,
        mixpanelProvider,
        analyticsEventsProvider,
        facebookProvider);
  }
}
