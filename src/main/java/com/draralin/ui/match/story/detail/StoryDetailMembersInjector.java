/*
 * Fills the six dependency fields of a StoryDetailPresenter from Dagger providers captured by the
 * constructor. injectMembers casts its argument and hands it to injectPresenter. injectPresenter
 * calls get() on each provider once and writes each result straight into a presenter field.
 * Whether get() returns a fresh or a shared object depends on how the binding is scoped. Each
 * static inject method writes one of those same fields from a value the caller passes, so the last
 * write to a field is the one that stays.
 */
package com.draralin.ui.match.story.detail;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.competition.CompetitionApi;
import com.draralin.api.match.MatchDao;
import com.draralin.api.room.RoomRepository;
import com.draralin.model.PreferenceStore;
import com.draralin.model.player.AudioPlayer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StoryDetailMembersInjector implements MembersInjector {
  /**
   * Each provider feeds one presenter field: modelProvider feeds dataManager, contentApiProvider
   * feeds matchManager, storyApiProvider feeds competitionManager, roomApiProvider feeds
   * roomManager, analyticsProvider feeds analyticsTracker and audioPlayerProvider feeds
   * audioPlayer.
   */
  private Provider<PreferenceStore> modelProvider;
  private Provider<MatchDao> contentApiProvider;
  private Provider<CompetitionApi> storyApiProvider;
  private Provider<RoomRepository> roomApiProvider;
  private Provider<AnalyticsManager> analyticsProvider;
  private Provider<AudioPlayer> audioPlayerProvider;

  public StoryDetailMembersInjector(
      Provider<PreferenceStore> modelProvider,
      Provider<MatchDao> contentApiProvider,
      Provider<CompetitionApi> storyApiProvider,
      Provider<RoomRepository> roomApiProvider,
      Provider<AnalyticsManager> analyticsProvider,
      Provider<AudioPlayer> audioPlayerProvider) {
    this.modelProvider = modelProvider;
    this.contentApiProvider = contentApiProvider;
    this.storyApiProvider = storyApiProvider;
    this.roomApiProvider = roomApiProvider;
    this.analyticsProvider = analyticsProvider;
    this.audioPlayerProvider = audioPlayerProvider;
  }


    @Override
  public void injectMembers(Object instance) {
    // Any object that is not a StoryDetailPresenter fails this cast with ClassCastException; a
    // null passes the cast and then throws NullPointerException at the first field write.
    injectPresenter((StoryDetailPresenter) instance);
  }

  public void injectPresenter(StoryDetailPresenter presenter) {
    // The providers are called top to bottom, so if one get() throws, the fields above it are
    // already set and those below it keep their old values.
    presenter.dataManager =modelProvider.get();
    presenter.matchManager=contentApiProvider.get();
    presenter.competitionManager=storyApiProvider.get();
      presenter.roomManager=roomApiProvider.get();
      presenter.analyticsTracker=analyticsProvider.get();
      presenter.audioPlayer=audioPlayerProvider.get();
  }

  public static void injectPreferenceStore( StoryDetailPresenter presenter,PreferenceStore dataManager) {
    presenter.dataManager= dataManager;
  }

    public static void injectMatchApi( StoryDetailPresenter presenter, MatchDao matchManager) {
        presenter.matchManager= matchManager;
    }

    public static void injectCompetitionApi( StoryDetailPresenter presenter, CompetitionApi competitionManager) {
        presenter.competitionManager= competitionManager;
    }

    public static void injectRoomRepository( StoryDetailPresenter presenter, RoomRepository roomManager) {
        presenter.roomManager= roomManager;
    }
    public static void injectAnalyticsManager(StoryDetailPresenter presenter, AnalyticsManager analyticsTracker) {
        presenter.analyticsTracker=analyticsTracker;
    }

    public static void injectAudioPlayer(StoryDetailPresenter presenter, AudioPlayer audioPlayer) {
        presenter.audioPlayer=audioPlayer;
    }

}
