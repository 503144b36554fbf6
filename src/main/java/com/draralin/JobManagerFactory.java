/*
 * Supplies the JobManager from AppModule.provideJobManager. The module is called on every get or
 * provide, and a null manager throws NullPointerException with the message given.
 */
package com.draralin;

import com.birbit.android.jobqueue.JobManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JobManagerFactory implements Factory {
  private final AppModule module;

  @Override
  public Object get() {
    return provide();
  }

  public JobManagerFactory(AppModule module) {
    this.module = module;
  }

  public JobManager provide() {
    return Preconditions.checkNotNull(
        module.provideJobManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static JobManagerFactory create(AppModule module) {
    return new JobManagerFactory(module);
  }
}
