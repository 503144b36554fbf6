/*
 * Fills five fields of an IntroAudioPresenter from providers captured at construction.
 * injectMembers casts its argument and passes it to injectPresenter. injectPresenter calls get()
 * once on each provider, in the order user, match, preference, job, analytics, and assigns each
 * result directly. Each static setter writes one of those same fields from a value the caller
 * passes, and a later write replaces an earlier one.
 */
package com.draralin.ui.register.record;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.match.MatchDao;
import com.draralin.api.user.UserRepository;
import com.draralin.jobqueue.job.UpdateHandler;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IntroAudioPresenterMembersInjector implements MembersInjector {
  private Provider<UserRepository> userApiProvider;
  /**
   * contentApiProvider supplies the MatchDao that lands in matchManager, and dataModelProvider
   * supplies the PreferenceStore that lands in sharedPreference.
   */
  private Provider<MatchDao> contentApiProvider;
  private Provider<PreferenceStore> dataModelProvider;
  private Provider<UpdateHandler> jobProvider;
  private Provider<AnalyticsManager> analyticsProvider;

  public IntroAudioPresenterMembersInjector(
      Provider<UserRepository> userApiProvider,
      Provider<MatchDao> contentApiProvider,
      Provider<PreferenceStore> dataModelProvider,
      Provider<UpdateHandler> jobProvider,
      Provider<AnalyticsManager> analyticsProvider) {
    this.userApiProvider = userApiProvider;
    this.contentApiProvider = contentApiProvider;
    this.dataModelProvider = dataModelProvider;
    this.jobProvider = jobProvider;
    this.analyticsProvider = analyticsProvider;
  }


    @Override
  public void injectMembers(Object instance) {
    // Any other type throws ClassCastException; a null argument passes the cast and fails with
    // NullPointerException in injectPresenter.
    injectPresenter((IntroAudioPresenter) instance);
  }

  public void injectPresenter(IntroAudioPresenter presenter) {
    // A get() that throws leaves the fields after it unassigned, while those before it keep their
    // new values.
    presenter.userManager=userApiProvider.get();
    presenter.matchManager=contentApiProvider.get();
    presenter.sharedPreference=dataModelProvider.get();
    presenter.jobManager=jobProvider.get();
    presenter.analyticsManager=analyticsProvider.get();

  }

  public static void setUserApi( IntroAudioPresenter presenter,UserRepository userManager) {
    presenter.userManager= userManager;
  }

    public static void setMatchDao( IntroAudioPresenter presenter,MatchDao matchManager) {
        presenter.matchManager= matchManager;
    }

    public static void setDataModel( IntroAudioPresenter presenter,PreferenceStore sharedPreference) {
        presenter.sharedPreference= sharedPreference;
    }

    public static void setJobQueue( IntroAudioPresenter presenter,UpdateHandler jobManager) {
        presenter.jobManager= jobManager;
    }

    public static void setAnalytics(IntroAudioPresenter presenter, AnalyticsManager analyticsManager) {
        presenter.analyticsManager= analyticsManager;
    }
}
