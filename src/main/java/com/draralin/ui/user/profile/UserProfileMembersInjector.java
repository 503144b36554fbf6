/*
 * Wires five dependencies into a UserProfilePresenter. injectMembers casts the incoming object and
 * hands it to injectPresenter, which calls get() once on every provider captured by the
 * constructor and stores each result in a field. Each static setter overwrites one of those fields
 * with a value passed in by the caller.
 */
package com.draralin.ui.user.profile;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.match.MatchDao;
import com.draralin.api.user.UserRepository;
import com.draralin.model.PreferenceStore;
import com.draralin.model.player.AudioPlayer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UserProfileMembersInjector implements MembersInjector {
  private Provider<PreferenceStore> dataModelProvider;
  /**
   * The providers map to fields as follows: dataModelProvider to appPreferences,
   * contentApiProvider to apiService (a MatchDao), userApiProvider to userManager,
   * analyticsProvider to analytics and audioPlayerProvider to audioPlayer.
   */
  private Provider<MatchDao> contentApiProvider;
  private Provider<UserRepository> userApiProvider;
  private Provider<AnalyticsManager> analyticsProvider;
  private Provider<AudioPlayer> audioPlayerProvider;

  public UserProfileMembersInjector(
      Provider<PreferenceStore> dataModelProvider,
      Provider<MatchDao> contentApiProvider,
      Provider<UserRepository> userApiProvider,
      Provider<AnalyticsManager> analyticsProvider,
      Provider<AudioPlayer> audioPlayerProvider) {
    this.dataModelProvider = dataModelProvider;
    this.contentApiProvider = contentApiProvider;
    this.userApiProvider = userApiProvider;
    this.analyticsProvider = analyticsProvider;
    this.audioPlayerProvider = audioPlayerProvider;
  }


    @Override
  public void injectMembers(Object instance) {
    // An argument that is not a UserProfilePresenter throws ClassCastException.
    injectPresenter((UserProfilePresenter) instance);
  }

  public void injectPresenter(UserProfilePresenter presenter) {
    // The calls run top to bottom, so if one provider throws, the earlier fields are set and the
    // later ones are not.
    presenter.appPreferences=dataModelProvider.get();
    presenter.apiService=contentApiProvider.get();
    presenter.userManager=userApiProvider.get();
      presenter.analytics=analyticsProvider.get();
      presenter.audioPlayer=audioPlayerProvider.get();


  }

  public static void setDataModel( UserProfilePresenter presenter,PreferenceStore appPreferences) {
    presenter.appPreferences= appPreferences;
  }

    public static void setMatchDao( UserProfilePresenter presenter,MatchDao apiService) {
        presenter.apiService= apiService;
    }

    public static void setUserApi( UserProfilePresenter presenter,UserRepository userManager) {
        presenter.userManager= userManager;
    }

    public static void setAnalytics( UserProfilePresenter presenter, AnalyticsManager analytics) {
        presenter.analytics= analytics;
    }

    public static void setAudioPlayer( UserProfilePresenter presenter, AudioPlayer audioPlayer) {
        presenter.audioPlayer= audioPlayer;
    }

}
