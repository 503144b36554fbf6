/*
 * Fills seven collaborators of a ReplyPresenter, covering match and competition APIs, preferences,
 * audio playback, analytics, users and A/B testing. injectMembers casts the raw Object to
 * ReplyPresenter and delegates; injectReplyPresenter asks each stored provider for a value and
 * passes it to a static setter that only assigns a field. Each injection calls every provider
 * again.
 */
package com.draralin.ui.match.reply;

import com.draralin.abtest.AbTestManager;
import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.competition.CompetitionApi;
import com.draralin.api.match.MatchDao;
import com.draralin.api.user.UserRepository;
import com.draralin.model.PreferenceStore;
import com.draralin.model.player.AudioPlayer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReplyPresenterMembersInjector implements MembersInjector {
  private Provider<CompetitionApi> competitionProvider;

  private Provider<MatchDao> matchProvider;

  private Provider<PreferenceStore> modelProvider;

  private Provider<AudioPlayer> audioPlayerProvider;

  private Provider<AnalyticsManager> analyticsProvider;

  private Provider<UserRepository> userProvider;

  /**
   * Named helperProvider, though it supplies the AbTestManager set by injectAbTestManager.
   */
  private Provider<AbTestManager> helperProvider;

  public ReplyPresenterMembersInjector(
      Provider<CompetitionApi> competitionProvider,
      Provider<MatchDao> matchProvider,
      Provider<PreferenceStore> modelProvider,
      Provider<AudioPlayer> audioPlayerProvider,
      Provider<AnalyticsManager> analyticsProvider,
      Provider<UserRepository> userProvider,
      Provider<AbTestManager> helperProvider) {
    this.competitionProvider = competitionProvider;
    this.matchProvider = matchProvider;
    this.modelProvider = modelProvider;
    this.audioPlayerProvider = audioPlayerProvider;
    this.analyticsProvider = analyticsProvider;
    this.userProvider = userProvider;
    this.helperProvider = helperProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectReplyPresenter((ReplyPresenter) instance);
  }

  /**
   * Providers are asked in this order, which differs from constructor order: match first, then
   * audio player, then competition; a throw midway leaves the earlier fields set.
   */
  public void injectReplyPresenter(ReplyPresenter instance) {
    injectMatchApi(instance, matchProvider.get());
    injectAudioPlayer(instance, audioPlayerProvider.get());
    injectCompetitionApi(instance, competitionProvider.get());
    injectPreferenceStore(instance, modelProvider.get());
    injectAnalyticsManager(instance, analyticsProvider.get());
    injectUserApi(instance, userProvider.get());
    injectAbTestManager(instance, helperProvider.get());
  }

  public static void injectMatchApi(ReplyPresenter instance, MatchDao match) {
    instance.matchManager = match;
  }

  public static void injectAudioPlayer(ReplyPresenter instance, AudioPlayer audioPlayer) {
    instance.audioPlayer = audioPlayer;
  }

  /**
   * The CompetitionApi is stored as competitionManager.
   */
  public static void injectCompetitionApi(ReplyPresenter instance, CompetitionApi competition) {
    instance.competitionManager = competition;
  }

  public static void injectPreferenceStore(ReplyPresenter instance, PreferenceStore model) {
    instance.sharedPreference = model;
  }

  public static void injectAnalyticsManager(ReplyPresenter instance, AnalyticsManager analytics) {
    instance.analyticsManager = analytics;
  }

  public static void injectUserApi(ReplyPresenter instance, UserRepository user) {
    instance.userManager = user;
  }

  /**
   * Static and public, so a caller can set the AbTestManager directly without going through the
   * provider.
   */
  public static void injectAbTestManager(ReplyPresenter instance, AbTestManager abTestManager) {
    instance.abTestManager = abTestManager;
  }
}
