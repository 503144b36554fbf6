/*
 * Exposes the Android Context returned by AppModule.provideContext and rejects null with
 * NullPointerException.
 */
package com.draralin;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory {
  /**
   * The constructor sets this field for provide and get; create works
   * from its argument.
   */
  private AppModule module;

  @Override
  public Object get() {
    return provide();
  }

  public ContextFactory(AppModule module) {
    this.module = module;
  }


  public Context provide() {
    return Preconditions.checkNotNull(
        module.provideContext(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns the Context itself instead of a factory, so the module method runs at the moment
   * create is called. Each call repeats the null check.
   */
  public static Context create(AppModule module) {
    return Preconditions.checkNotNull(
            module.provideContext(),
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
