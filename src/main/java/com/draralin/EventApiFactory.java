/*
 * Supplies the CompetitionApi by resolving the DraralinApi, UpdateHandler and Gson providers and
 * passing them to AppModule.provideCompetitionManager. All three are fetched eagerly on every
 * provide call, so building the competition API also triggers any construction those providers
 * perform.
 */
package com.draralin;

import com.google.gson.Gson;
import com.draralin.api.DraralinApi;
import com.draralin.api.competition.CompetitionApi;
import com.draralin.jobqueue.job.UpdateHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EventApiFactory implements Factory {
  private final AppModule module;
  private final Provider<DraralinApi> apiProvider;
  private final Provider<UpdateHandler> jobCreatorProvider;
  private final Provider<Gson> gsonProvider;

  @Override
  public Object get() {
    return provide();
  }

  public EventApiFactory(
      AppModule module,
      Provider<DraralinApi> apiProvider,
      Provider<UpdateHandler> jobCreatorProvider,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.jobCreatorProvider = jobCreatorProvider;
    this.gsonProvider = gsonProvider;
  }

  public CompetitionApi provide() {
    // Arguments are evaluated left to right, so a throwing provider stops the rest and the module
    // is never reached. A null CompetitionApi throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideCompetitionManager(
            apiProvider.get(), jobCreatorProvider.get(), gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static EventApiFactory create(
      AppModule module,
      Provider<DraralinApi> apiProvider,
      Provider<UpdateHandler> jobCreatorProvider,
      Provider<Gson> gsonProvider) {
    return new EventApiFactory(
        module, apiProvider, jobCreatorProvider, gsonProvider);
  }
}
