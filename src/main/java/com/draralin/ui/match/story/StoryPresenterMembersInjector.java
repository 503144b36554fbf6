/*
 * Fills a StoryPresenter's match DAO, preference store and analytics manager: injectMembers casts
 * the raw Object, injectStoryPresenter takes one value from each of three providers held since
 * construction, and static setters assign them. The setters can also be called alone with ready
 * values.
 */
package com.draralin.ui.match.story;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.match.MatchDao;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StoryPresenterMembersInjector implements MembersInjector {
  private Provider<MatchDao> matchProvider;

  private Provider<PreferenceStore> modelProvider;

  private Provider<AnalyticsManager> analyticsProvider;

  public StoryPresenterMembersInjector(
      Provider<MatchDao> matchProvider,
      Provider<PreferenceStore> modelProvider,
      Provider<AnalyticsManager> analyticsProvider) {
    this.matchProvider = matchProvider;
    this.modelProvider = modelProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectStoryPresenter((StoryPresenter) instance);
  }

  /**
   * Assignments happen in this order; if one provider's get throws, the fields already set above
   * it stay in place.
   */
  public void injectStoryPresenter(StoryPresenter instance) {
    injectMatchApi(instance, matchProvider.get());
    injectPreferenceStore(instance, modelProvider.get());
    injectAnalyticsManager(instance, analyticsProvider.get());
  }

  public static void injectMatchApi(StoryPresenter instance, MatchDao match) {
    instance.matchManager = match;
  }

  /**
   * The PreferenceStore is kept in a field named sharedPreference.
   */
  public static void injectPreferenceStore(StoryPresenter instance, PreferenceStore model) {
    instance.sharedPreference = model;
  }

  public static void injectAnalyticsManager(StoryPresenter instance, AnalyticsManager analytics) {
    instance.analyticsManager = analytics;
  }
}
