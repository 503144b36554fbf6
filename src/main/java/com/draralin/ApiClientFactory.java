/*
 * Links the PreferenceStore binding to the API client binding, with the store passed straight into
 * AppModule.provideApiService.
 */
package com.draralin;

import com.draralin.api.DraralinApi;
import com.draralin.model.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds the DraralinApi from the module using the current PreferenceStore.
 */
public final class ApiClientFactory implements Factory {
  private final AppModule module;
  private final Provider<PreferenceStore> modelProvider;

  @Override
  public Object get() {
    return provide();
  }

  public ApiClientFactory(
      AppModule module, Provider<PreferenceStore> modelProvider) {
    this.module = module;
    this.modelProvider = modelProvider;
  }

  public DraralinApi provide() {
    // modelProvider.get runs on every provide call, before the module method. A null client throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideApiService(modelProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ApiClientFactory create(
      AppModule module, Provider<PreferenceStore> modelProvider) {
    return new ApiClientFactory(module, modelProvider);
  }
}
