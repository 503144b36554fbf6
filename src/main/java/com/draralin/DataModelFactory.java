/*
 * Supplies the PreferenceStore from AppModule.provideSharedPreference. Each get or provide calls
 * the module again, and a null store throws NullPointerException with the message given.
 */
package com.draralin;

import com.draralin.model.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DataModelFactory implements Factory {
  private final AppModule module;

  @Override
  public Object get() {
    return provide();
  }

  public DataModelFactory(AppModule module) {
    this.module = module;
  }

  public PreferenceStore provide() {
    return Preconditions.checkNotNull(
        module.provideSharedPreference(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DataModelFactory create(AppModule module) {
    return new DataModelFactory(module);
  }
}
