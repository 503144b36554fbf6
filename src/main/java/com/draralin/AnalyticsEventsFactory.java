/*
 * Supplies the TaplyticsClient from AppModule.provideTaplyticsWrapper and takes no other
 * dependencies. Every get or provide call invokes the module method again, and a null result
 * throws NullPointerException.
 */
package com.draralin;

import com.draralin.api.analytics.TaplyticsClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AnalyticsEventsFactory implements Factory {
  private final AppModule module;

  @Override
  public Object get() {
    return provide();
  }

  public AnalyticsEventsFactory(AppModule module) {
    this.module = module;
  }

  public TaplyticsClient provide() {
    return Preconditions.checkNotNull(
        module.provideTaplyticsWrapper(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AnalyticsEventsFactory create(AppModule module) {
    return new AnalyticsEventsFactory(module);
  }
}
