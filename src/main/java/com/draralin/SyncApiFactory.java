/*
 * Supplies the MatchDao by resolving the DraralinApi, UpdateHandler and Gson providers and passing
 * them to AppModule.provideMatchManager. Every provide call fetches all three eagerly, so the
 * UpdateHandler is built at the same time as the MatchDao instead of being deferred.
 */
package com.draralin;

import com.google.gson.Gson;
import com.draralin.api.DraralinApi;
import com.draralin.api.match.MatchDao;
import com.draralin.jobqueue.job.UpdateHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SyncApiFactory implements Factory {
  private final AppModule module;
  private final Provider<DraralinApi> apiProvider;
  private final Provider<UpdateHandler> jobCreatorProvider;
  private final Provider<Gson> gsonProvider;

  @Override
  public Object get() {
    return provide();
  }

  public SyncApiFactory(
      AppModule module,
      Provider<DraralinApi> apiProvider,
      Provider<UpdateHandler> jobCreatorProvider,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.jobCreatorProvider = jobCreatorProvider;
    this.gsonProvider = gsonProvider;
  }

  public MatchDao provide() {
    // Evaluation is left to right, and a throwing provider stops the rest before the module runs.
    // A null MatchDao throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideMatchManager(
            apiProvider.get(), jobCreatorProvider.get(), gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SyncApiFactory create(
      AppModule module,
      Provider<DraralinApi> apiProvider,
      Provider<UpdateHandler> jobCreatorProvider,
      Provider<Gson> gsonProvider) {
    return new SyncApiFactory(module, apiProvider, jobCreatorProvider, gsonProvider);
  }
}
