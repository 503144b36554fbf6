/*
 * Supplies the AnalyticsManager by handing AppModule.provideAnalyticsManager Lazy wrappers for the
 * CompositeTracker and the JobManager. Neither dependency is resolved while the manager is being
 * constructed. Each provide call creates fresh wrappers, so the caching belongs to the returned
 * manager's Lazy objects and does not carry across calls.
 */
package com.draralin;

import com.birbit.android.jobqueue.JobManager;
import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.analytics.CompositeTracker;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AnalyticsServiceFactory implements Factory {
  private final AppModule module;
  private final Provider<CompositeTracker> analyticsApiProvider;
  private final Provider<JobManager> jobManagerProvider;

  @Override
  public Object get() {
    return provide();
  }

  public AnalyticsServiceFactory(
      AppModule module,
      Provider<CompositeTracker> analyticsApiProvider,
      Provider<JobManager> jobManagerProvider) {
    this.module = module;
    this.analyticsApiProvider = analyticsApiProvider;
    this.jobManagerProvider = jobManagerProvider;
  }

  public AnalyticsManager provide() {
    // Each DoubleCheck.lazy queries its provider on the first get and reuses that value
    // afterwards. A null manager throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideAnalyticsManager(
            DoubleCheck.lazy(analyticsApiProvider),
            DoubleCheck.lazy(jobManagerProvider)),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AnalyticsServiceFactory create(
      AppModule module,
      Provider<CompositeTracker> analyticsApiProvider,
      Provider<JobManager> jobManagerProvider) {
    return new AnalyticsServiceFactory(
        module, analyticsApiProvider, jobManagerProvider);
  }
}
