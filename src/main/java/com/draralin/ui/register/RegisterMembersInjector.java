/*
 * Gives a RegisterPresenter four Dagger Lazy handles instead of ready objects. injectPresenter
 * wraps each provider with DoubleCheck.lazy, so no dependency is built during injection. Each one
 * is fetched from its provider on the first get() of its handle and then kept by that handle.
 * injectMembers casts its argument and forwards to injectPresenter, and each static setter
 * replaces one handle with a Lazy the caller supplies.
 */
package com.draralin.ui.register;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.user.UserRepository;
import com.draralin.jobqueue.job.UpdateHandler;
import com.draralin.model.PreferenceStore;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class RegisterMembersInjector implements MembersInjector {
  private Provider<PreferenceStore> dataModelProvider;
  private Provider<UserRepository> userApiProvider;
  private Provider<AnalyticsManager> analyticsProvider;
  private Provider<UpdateHandler> jobProvider;

  public RegisterMembersInjector(
      Provider<PreferenceStore> dataModelProvider,
      Provider<UserRepository> userApiProvider,
      Provider<AnalyticsManager> analyticsProvider,
      Provider<UpdateHandler> jobProvider) {
    this.dataModelProvider = dataModelProvider;
    this.userApiProvider = userApiProvider;
    this.analyticsProvider = analyticsProvider;
    this.jobProvider = jobProvider;
  }


    @Override
  public void injectMembers(Object instance) {
    injectPresenter((RegisterPresenter) instance);
  }

  public void injectPresenter(RegisterPresenter presenter) {
    // New wrappers are made on every call, so two presenters injected by this object each cache
    // their own result; whether those results are the same object depends on the provider's scope.
    presenter.lzSharedPreference=DoubleCheck.lazy(dataModelProvider);
    presenter.lzUserManager=DoubleCheck.lazy(userApiProvider);
      presenter.lzAnalyticsManager=DoubleCheck.lazy(analyticsProvider);
      presenter.lzJobManager=DoubleCheck.lazy(jobProvider);

  }

  public static void setDataModel( RegisterPresenter presenter,Lazy<PreferenceStore> preferenceStore) {
    presenter.lzSharedPreference= preferenceStore;
  }

    public static void setUserApi( RegisterPresenter presenter,Lazy<UserRepository> userManager) {
        presenter.lzUserManager= userManager;
    }

    public static void setAnalytics( RegisterPresenter presenter, Lazy<AnalyticsManager> analyticsManager) {
        presenter.lzAnalyticsManager= analyticsManager;
    }
    public static void setJobQueue( RegisterPresenter presenter,Lazy<UpdateHandler> jobManager) {
        presenter.lzJobManager= jobManager;
    }
}
