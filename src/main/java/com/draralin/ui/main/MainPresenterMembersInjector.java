package com.draralin.ui.main;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.DraralinApi;
import com.draralin.api.competition.CompetitionApi;
import com.draralin.api.match.MatchDao;
import com.draralin.api.message.MessageDao;
import com.draralin.api.user.UserRepository;
import com.draralin.jobqueue.job.UpdateHandler;
import com.draralin.model.PreferenceStore;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

/**
 * Unlike the other injectors, this one stores Lazy wrappers rather than instances, so no
 * provider's get() runs during injection.
 */
public final class MainPresenterMembersInjector implements MembersInjector {
  private Provider<AnalyticsManager> analyticsProvider;

  private Provider<CompetitionApi> competitionProvider;

  private Provider<MatchDao> matchProvider;

  private Provider<DraralinApi> apiProvider;

  private Provider<PreferenceStore> modelProvider;

  private Provider<UserRepository> userProvider;

  private Provider<MessageDao> sessionProvider;

  private Provider<UpdateHandler> jobQueueProvider;

  @Override
  public void injectMembers(Object instance) {
    injectMainPresenter((MainPresenter) instance);
  }

  public void injectMainPresenter(MainPresenter instance) {
    // DoubleCheck.lazy defers the get() call until the first Lazy.get() and then caches the
    // result. Every later call on that Lazy returns the same object, whatever the provider's own
    // scope.
    injectModel(instance, DoubleCheck.lazy(modelProvider));
    injectUser(instance, DoubleCheck.lazy(userProvider));
    injectMatch(instance, DoubleCheck.lazy(matchProvider));
    injectSession(instance, DoubleCheck.lazy(sessionProvider));
    injectCompetition(instance, DoubleCheck.lazy(competitionProvider));
    injectAnalytics(instance, DoubleCheck.lazy(analyticsProvider));
    injectJobQueue(instance, DoubleCheck.lazy(jobQueueProvider));
    // Each wrapper is created per injection, so two MainPresenter instances do not share one
    // cached value through these wrappers.
    injectApi(instance, DoubleCheck.lazy(apiProvider));
  }

  public static void injectModel(MainPresenter instance, Lazy<PreferenceStore> model) {
    instance.sharedPreference = model;
  }

  public static void injectUser(MainPresenter instance, Lazy<UserRepository> user) {
    instance.userManager = user;
  }

  public static void injectMatch(MainPresenter instance, Lazy<MatchDao> match) {
    instance.matchManager = match;
  }

  /**
   * The field name says session, but the MessageDao it carries is stored as messageManager.
   */
  public static void injectSession(MainPresenter instance, Lazy<MessageDao> session) {
    instance.messageManager = session;
  }

  public static void injectCompetition(MainPresenter instance, Lazy<CompetitionApi> competition) {
    instance.competitionManager = competition;
  }

  public static void injectAnalytics(MainPresenter instance, Lazy<AnalyticsManager> analytics) {
    instance.analyticsManager = analytics;
  }

  public static void injectJobQueue(MainPresenter instance, Lazy<UpdateHandler> jobQueue) {
    instance.jobManager = jobQueue;
  }

  public static void injectApi(MainPresenter instance, Lazy<DraralinApi> api) {
    instance.apiService = api;
  }
}
