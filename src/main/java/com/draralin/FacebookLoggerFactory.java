/*
 * Supplies the AppEventsLogger from AppModule.provideFacebookAppEventsLogger. The module is called
 * on every get or provide, and a null logger throws NullPointerException with the message given.
 */
package com.draralin;

import com.facebook.appevents.AppEventsLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FacebookLoggerFactory implements Factory {
  private final AppModule module;

  @Override
  public Object get() {
    return provide();
  }

  public FacebookLoggerFactory(AppModule module) {
    this.module = module;
  }

  public AppEventsLogger provide() {
    return Preconditions.checkNotNull(
        module.provideFacebookAppEventsLogger(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static FacebookLoggerFactory create(AppModule module) {
    return new FacebookLoggerFactory(module);
  }
}
