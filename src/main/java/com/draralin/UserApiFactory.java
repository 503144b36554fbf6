/*
 * Supplies the UserRepository by resolving the DraralinApi and Gson providers and passing them to
 * AppModule.provideUserManager. MessageDaoFactory and RoomApiFactory take a UserRepository
 * provider as input.
 */
package com.draralin;

import com.google.gson.Gson;
import com.draralin.api.DraralinApi;
import com.draralin.api.user.UserRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserApiFactory implements Factory {
  private final AppModule module;
  private final Provider<DraralinApi> apiProvider;
  private final Provider<Gson> gsonProvider;

  @Override
  public Object get() {
    return provide();
  }

  public UserApiFactory(
      AppModule module,
      Provider<DraralinApi> apiProvider,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.gsonProvider = gsonProvider;
  }

  public UserRepository provide() {
    // Both providers are read eagerly on every provide call. A null repository throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideUserManager(
            apiProvider.get(), gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static UserApiFactory create(
      AppModule module,
      Provider<DraralinApi> apiProvider,
      Provider<Gson> gsonProvider) {
    return new UserApiFactory(
        module, apiProvider, gsonProvider);
  }
}
