/*
 * Fills an EditProfilePresenter's four dependency fields in one of two ways. Through injectMembers
 * and injectPresenter, each provider stored by the constructor is asked once for a value. Through
 * the static setters, a caller assigns one field at a time. Both routes write the same fields, so
 * the last write wins.
 */
package com.draralin.ui.user.edit;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.user.UserRepository;
import com.draralin.jobqueue.job.UpdateHandler;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditProfileMembersInjector implements MembersInjector {
  /**
   * The providers map to fields in order: dataModelProvider to sharedPreference, userApiProvider
   * to userManager, analyticsProvider to analytics and jobProvider to jobManager.
   */
  private Provider<PreferenceStore> dataModelProvider;
  private Provider<UserRepository> userApiProvider;
  private Provider<AnalyticsManager> analyticsProvider;
  private Provider<UpdateHandler> jobProvider;

  public EditProfileMembersInjector(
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
    // Any other type fails this cast with ClassCastException, and a null reaches injectPresenter
    // and fails on the first assignment.
    injectPresenter((EditProfilePresenter) instance);
  }

  public void injectPresenter(EditProfilePresenter presenter) {
    // Values are fetched in field order, so a provider that throws leaves only the later fields
    // unset.
    presenter.sharedPreference=dataModelProvider.get();
    presenter.userManager=userApiProvider.get();
      presenter.analytics=analyticsProvider.get();
      presenter.jobManager=jobProvider.get();


  }

  public static void setDataModel( EditProfilePresenter presenter,PreferenceStore sharedPreference) {
    presenter.sharedPreference= sharedPreference;
  }

    public static void setUserApi( EditProfilePresenter presenter, UserRepository userManager) {
        presenter.userManager= userManager;
    }
    public static void setAnalytics( EditProfilePresenter presenter,AnalyticsManager analytics) {
        presenter.analytics= analytics;
    }
    public static void setJobQueue( EditProfilePresenter presenter,UpdateHandler jobManager) {
        presenter.jobManager= jobManager;
    }
}
