/*
 * Supplies the UpdateHandler by passing AppModule.provideAppJobManager a Lazy around the
 * JobManager provider, so the JobManager is requested only when the handler first calls get.
 */
package com.draralin;

import com.birbit.android.jobqueue.JobManager;
import com.draralin.jobqueue.job.UpdateHandler;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobCreatorFactory implements Factory {
  private final AppModule module;
  private final Provider<JobManager> jobManagerProvider;

  @Override
  public Object get() {
    return provide();
  }

  public JobCreatorFactory(
      AppModule module, Provider<JobManager> jobManagerProvider) {
    this.module = module;
    this.jobManagerProvider = jobManagerProvider;
  }

  public UpdateHandler provide() {
    // Every provide call creates a new Lazy, so separately provided handlers do not share a cached
    // JobManager through it. A null handler throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideAppJobManager(
            DoubleCheck.lazy(jobManagerProvider)),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static JobCreatorFactory create(
      AppModule module, Provider<JobManager> jobManagerProvider) {
    return new JobCreatorFactory(module, jobManagerProvider);
  }
}
