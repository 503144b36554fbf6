/*
 * Supplies the TaskWorker by resolving the DraralinApi, the MessageDao held in accountApiProvider,
 * and Gson, then passing them to AppModule.provideTaskManager. Because MessageDao itself needs a
 * UserRepository, providing a TaskWorker can trigger that whole chain on each call.
 */
package com.draralin;

import com.google.gson.Gson;
import com.draralin.api.DraralinApi;
import com.draralin.api.message.MessageDao;
import com.draralin.api.task.TaskWorker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TaskWorkerFactory implements Factory {
  private final AppModule module;
  private final Provider<DraralinApi> apiProvider;
  private final Provider<MessageDao> accountApiProvider;
  private final Provider<Gson> gsonProvider;

  @Override
  public Object get() {
    return provide();
  }

  public TaskWorkerFactory(
      AppModule module,
      Provider<DraralinApi> apiProvider,
      Provider<MessageDao> accountApiProvider,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.accountApiProvider = accountApiProvider;
    this.gsonProvider = gsonProvider;
  }

  public TaskWorker provide() {
    // All three arguments are fetched eagerly, left to right, and a failure in any provider stops
    // the module call. A null TaskWorker throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideTaskManager(
            apiProvider.get(), accountApiProvider.get(), gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static TaskWorkerFactory create(
      AppModule module,
      Provider<DraralinApi> apiProvider,
      Provider<MessageDao> accountApiProvider,
      Provider<Gson> gsonProvider) {
    return new TaskWorkerFactory(
        module, apiProvider, accountApiProvider, gsonProvider);
  }
}
