/*
 * Supplies FirebaseAnalytics from AppModule.provideFirebaseAnalytics. The module is called on
 * every get or provide, and a null instance throws NullPointerException with the message given.
 */
package com.draralin;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FirebaseAnalyticsFactory implements Factory {
  private final AppModule module;

  @Override
  public Object get() {
    return provide();
  }

  public FirebaseAnalyticsFactory(AppModule module) {
    this.module = module;
  }

  public FirebaseAnalytics provide() {
    return Preconditions.checkNotNull(
        module.provideFirebaseAnalytics(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static FirebaseAnalyticsFactory create(AppModule module) {
    return new FirebaseAnalyticsFactory(module);
  }
}
