/*
 * Supplies the MixpanelAPI from AppModule.provideMixpanelApi. The module is called on every get or
 * provide, and a null instance throws NullPointerException with the message given.
 */
package com.draralin;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MixpanelFactory implements Factory {
  private final AppModule module;

  @Override
  public Object get() {
    return provide();
  }

  public MixpanelFactory(AppModule module) {
    this.module = module;
  }

  public MixpanelAPI provide() {
    return Preconditions.checkNotNull(
        module.provideMixpanelApi(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static MixpanelFactory create(AppModule module) {
    return new MixpanelFactory(module);
  }
}
