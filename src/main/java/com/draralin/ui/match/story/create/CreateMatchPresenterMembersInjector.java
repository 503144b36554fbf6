/*
 * Fills four collaborators of a CreateMatchPresenter: preference store, match DAO, user repository
 * and analytics manager. injectMembers casts the raw Object and delegates to
 * injectCreateMatchPresenter, which asks each provider kept from construction for a value and
 * hands it to a static setter doing a single assignment.
 */
package com.draralin.ui.match.story.create;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.match.MatchDao;
import com.draralin.api.user.UserRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CreateMatchPresenterMembersInjector implements MembersInjector {
  private Provider<MatchDao> matchProvider;

  private Provider<PreferenceStore> modelProvider;

  private Provider<UserRepository> userProvider;

  private Provider<AnalyticsManager> analyticsProvider;

  public CreateMatchPresenterMembersInjector(
      Provider<MatchDao> matchProvider,
      Provider<PreferenceStore> modelProvider,
      Provider<UserRepository> userProvider,
      Provider<AnalyticsManager> analyticsProvider) {
    this.matchProvider = matchProvider;
    this.modelProvider = modelProvider;
    this.userProvider = userProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectCreateMatchPresenter((CreateMatchPresenter) instance);
  }

  /**
   * Preferences are fetched first although the constructor takes the match provider first; if a
   * get fails, only the fields above it have been set.
   */
  public void injectCreateMatchPresenter(CreateMatchPresenter instance) {
    injectPreferenceStore(instance, modelProvider.get());
    injectMatchApi(instance, matchProvider.get());
    injectUserApi(instance, userProvider.get());
    injectAnalyticsManager(instance, analyticsProvider.get());
  }

  /**
   * Public and static, so a caller can assign a ready PreferenceStore without a provider.
   */
  public static void injectPreferenceStore(CreateMatchPresenter instance, PreferenceStore model) {
    instance.sharedPreference = model;
  }

  public static void injectMatchApi(CreateMatchPresenter instance, MatchDao match) {
    instance.matchManager = match;
  }

  public static void injectUserApi(CreateMatchPresenter instance, UserRepository user) {
    instance.userManager = user;
  }

  /**
   * The AnalyticsManager goes into analyticsManager, the last field set by
   * injectCreateMatchPresenter.
   */
  public static void injectAnalyticsManager(CreateMatchPresenter instance, AnalyticsManager analytics) {
    instance.analyticsManager = analytics;
  }
}
