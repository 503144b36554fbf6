/*
 * Supplies the MessageDao by resolving the DraralinApi, UserRepository and Gson providers and
 * passing them to AppModule.provideMessageManager. The user repository is itself a product of the
 * API and Gson in UserApiFactory, so this binding depends on those two both directly and through
 * the user repository.
 */
package com.draralin;

import com.google.gson.Gson;
import com.draralin.api.DraralinApi;
import com.draralin.api.message.MessageDao;
import com.draralin.api.user.UserRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MessageDaoFactory implements Factory {
  private final AppModule module;
  private final Provider<DraralinApi> apiProvider;
  private final Provider<UserRepository> userProvider;
  private final Provider<Gson> gsonProvider;

  @Override
  public Object get() {
    return provide();
  }

  public MessageDaoFactory(
      AppModule module,
      Provider<DraralinApi> apiProvider,
      Provider<UserRepository> userProvider,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.userProvider = userProvider;
    this.gsonProvider = gsonProvider;
  }

  public MessageDao provide() {
    // All three providers are read eagerly, left to right, on every provide call, and a throwing
    // provider stops the rest. A null MessageDao throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideMessageManager(
            apiProvider.get(), userProvider.get(), gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static MessageDaoFactory create(
      AppModule module,
      Provider<DraralinApi> apiProvider,
      Provider<UserRepository> userProvider,
      Provider<Gson> gsonProvider) {
    return new MessageDaoFactory(module, apiProvider, userProvider, gsonProvider);
  }
}
