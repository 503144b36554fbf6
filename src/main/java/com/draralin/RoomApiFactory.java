/*
 * Supplies the RoomRepository by resolving four providers, PreferenceStore, UserRepository,
 * DraralinApi and UpdateHandler, and passing them to AppModule.provideRoomManager. Unlike
 * JobCreatorFactory, which wraps its dependency in a Lazy, this factory resolves the UpdateHandler
 * eagerly, so building the room repository also builds the handler if its provider constructs it.
 */
package com.draralin;

import com.draralin.api.DraralinApi;
import com.draralin.api.room.RoomRepository;
import com.draralin.api.user.UserRepository;
import com.draralin.jobqueue.job.UpdateHandler;
import com.draralin.model.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RoomApiFactory implements Factory {
  private final AppModule module;
  private final Provider<PreferenceStore> modelProvider;
  private final Provider<UserRepository> userProvider;
  private final Provider<DraralinApi> apiProvider;
  private final Provider<UpdateHandler> jobCreatorProvider;

  @Override
  public Object get() {
    return provide();
  }

  public RoomApiFactory(
      AppModule module,
      Provider<PreferenceStore> modelProvider,
      Provider<UserRepository> userProvider,
      Provider<DraralinApi> apiProvider,
      Provider<UpdateHandler> jobCreatorProvider) {
    this.module = module;
    this.modelProvider = modelProvider;
    this.userProvider = userProvider;
    this.apiProvider = apiProvider;
    this.jobCreatorProvider = jobCreatorProvider;
  }

  public RoomRepository provide() {
    // The providers are read in argument order: preferences, user repository, API, then handler.
    // An exception from any of them prevents the module call. A null repository throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideRoomManager(
            modelProvider.get(),
            userProvider.get(),
            apiProvider.get(),
            jobCreatorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RoomApiFactory create(
      AppModule module,
      Provider<PreferenceStore> modelProvider,
      Provider<UserRepository> userProvider,
      Provider<DraralinApi> apiProvider,
      Provider<UpdateHandler> jobCreatorProvider) {
    return new RoomApiFactory(
        module, modelProvider, userProvider, apiProvider, jobCreatorProvider);
  }
}
