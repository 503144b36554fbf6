/*
 * Gives a MainPresenter eight collaborators as dagger Lazy wrappers instead of ready values.
 * injectMainPresenter wraps each stored provider with DoubleCheck.lazy, so no provider's get runs
 * during injection; the first Lazy.get on a field asks the provider and later calls on that same
 * Lazy return the cached result. The static setters only assign the wrappers to the lz-prefixed
 * fields.
 */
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

public final class MainPresenterMembersInjector implements MembersInjector {
  private Provider<AnalyticsManager> analyticsProvider;

  private Provider<CompetitionApi> competitionProvider;

  private Provider<MatchDao> matchProvider;

  private Provider<DraralinApi> apiProvider;

  private Provider<PreferenceStore> modelProvider;

  private Provider<UserRepository> userProvider;

  /**
   * Named for a session, but it supplies the MessageDao that reaches lzMessageManager.
   */
  private Provider<MessageDao> sessionProvider;

  private Provider<UpdateHandler> jobQueueProvider;

  public MainPresenterMembersInjector(
      Provider<AnalyticsManager> analyticsProvider,
      Provider<CompetitionApi> competitionProvider,
      Provider<MatchDao> matchProvider,
      Provider<DraralinApi> apiProvider,
      Provider<PreferenceStore> modelProvider,
      Provider<UserRepository> userProvider,
      Provider<MessageDao> sessionProvider,
      Provider<UpdateHandler> jobQueueProvider) {
    this.analyticsProvider = analyticsProvider;
    this.competitionProvider = competitionProvider;
    this.matchProvider = matchProvider;
    this.apiProvider = apiProvider;
    this.modelProvider = modelProvider;
    this.userProvider = userProvider;
    this.sessionProvider = sessionProvider;
    this.jobQueueProvider = jobQueueProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectMainPresenter((MainPresenter) instance);
  }

  /**
   * Each call builds fresh Lazy wrappers, so injecting the same presenter twice replaces the old
   * wrappers and drops any values they had already cached.
   */
  public void injectMainPresenter(MainPresenter instance) {
    // DoubleCheck.lazy defers the provider call until the presenter first reads this field, so a
    // provider that fails or is slow costs nothing until it is used.
    injectPreferenceStore(instance, DoubleCheck.lazy(modelProvider));
    injectUserApi(instance, DoubleCheck.lazy(userProvider));
    injectMatchApi(instance, DoubleCheck.lazy(matchProvider));
    injectMessageApi(instance, DoubleCheck.lazy(sessionProvider));
    injectCompetitionApi(instance, DoubleCheck.lazy(competitionProvider));
    injectAnalyticsManager(instance, DoubleCheck.lazy(analyticsProvider));
    injectJobCreator(instance, DoubleCheck.lazy(jobQueueProvider));
    injectDraralinApi(instance, DoubleCheck.lazy(apiProvider));
  }

  /**
   * The presenter must call get on this Lazy to reach the PreferenceStore; the field holds the
   * wrapper, not the store.
   */
  public static void injectPreferenceStore(MainPresenter instance, Lazy<PreferenceStore> model) {
    instance.lzSharedPreference = model;
  }

  public static void injectUserApi(MainPresenter instance, Lazy<UserRepository> user) {
    instance.lzUserManager = user;
  }

  public static void injectMatchApi(MainPresenter instance, Lazy<MatchDao> match) {
    instance.lzMatchManager = match;
  }

  /**
   * The field name says session, but the MessageDao it carries is stored as lzMessageManager.
   */
  public static void injectMessageApi(MainPresenter instance, Lazy<MessageDao> session) {
    instance.lzMessageManager = session;
  }

  public static void injectCompetitionApi(MainPresenter instance, Lazy<CompetitionApi> competition) {
    instance.lzCompetitionManager = competition;
  }

  public static void injectAnalyticsManager(MainPresenter instance, Lazy<AnalyticsManager> analytics) {
    instance.lzAnalyticsManager = analytics;
  }

  /**
   * The UpdateHandler wrapper lands in a field named lzJobManager.
   */
  public static void injectJobCreator(MainPresenter instance, Lazy<UpdateHandler> jobQueue) {
    instance.lzJobManager = jobQueue;
  }

  /**
   * Stored in lzApiService; like the others, the DraralinApi is fetched only on the first
   * Lazy.get.
   */
  public static void injectDraralinApi(MainPresenter instance, Lazy<DraralinApi> api) {
    instance.lzApiService = api;
  }
}
