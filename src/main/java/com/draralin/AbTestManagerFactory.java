/*
 * Supplies an AbTestManager by calling AppModule.provideAbTestManager with a Lazy around the
 * AnalyticsManager provider, so analytics is resolved only when the manager first asks for it. A
 * null result from the module throws NullPointerException.
 */
package com.draralin;

import com.draralin.abtest.AbTestManager;
import com.draralin.analytics.AnalyticsManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AbTestManagerFactory implements Factory {
  private final AppModule module;
  private final Provider<AnalyticsManager> analyticsProvider;

  @Override
  public Object get() {
    return provide();
  }

  public AbTestManagerFactory(
      AppModule module, Provider<AnalyticsManager> analyticsProvider) {
    this.module = module;
    this.analyticsProvider = analyticsProvider;
  }

  public AbTestManager provide() {
    // DoubleCheck.lazy asks analyticsProvider at most once, on the first Lazy.get, and returns
    // that cached value afterwards. Each provide call makes a new Lazy.
    return Preconditions.checkNotNull(
        module.provideAbTestManager(DoubleCheck.lazy(analyticsProvider)),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AbTestManagerFactory create(
      AppModule module, Provider<AnalyticsManager> analyticsProvider) {
    return new AbTestManagerFactory(module, analyticsProvider);
  }
}
