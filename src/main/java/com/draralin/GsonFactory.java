/*
 * Supplies the Gson instance from AppModule.provideGson. The module is called again on every get
 * or provide, and a null Gson throws NullPointerException.
 */
package com.draralin;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonFactory implements Factory {
  private final AppModule module;

  @Override
  public Object get() {
    return provide();
  }

  public GsonFactory(AppModule module) {
    this.module = module;
  }

  public Gson provide() {
    return Preconditions.checkNotNull(
        module.provideGson(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static GsonFactory create(AppModule module) {
    return new GsonFactory(module);
  }
}
