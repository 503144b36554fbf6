/*
 * Supplies a MyProfilePresenter with its PreferenceStore, AudioPlayer and UserRepository.
 * injectMembers casts to MyProfilePresenter and delegates to injectPresenter, which pulls one
 * value from each provider stored at construction and assigns it to the matching field. Each
 * static setter assigns a single field from a caller's value and replaces any earlier assignment.
 */
package com.draralin.ui.user.profile;

import com.draralin.api.user.UserRepository;
import com.draralin.model.PreferenceStore;
import com.draralin.model.player.AudioPlayer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyProfileMembersInjector implements MembersInjector {
  private Provider<PreferenceStore> dataModelProvider;
  private Provider<AudioPlayer> audioPlayerProvider;
  private Provider<UserRepository> userApiProvider;

  public MyProfileMembersInjector(
      Provider<PreferenceStore> dataModelProvider,
      Provider<AudioPlayer> audioPlayerProvider,
      Provider<UserRepository> userApiProvider) {
    this.dataModelProvider = dataModelProvider;
    this.audioPlayerProvider = audioPlayerProvider;
    this.userApiProvider = userApiProvider;
  }


    @Override
  public void injectMembers(Object instance) {
    // Other types throw ClassCastException; a null passes and then fails with NullPointerException
    // on the first field write.
    injectPresenter((MyProfilePresenter) instance);
  }

  public void injectPresenter(MyProfilePresenter presenter) {
    presenter.sharedPreference=dataModelProvider.get();
    presenter.audioPlayer=audioPlayerProvider.get();
      presenter.userManager=userApiProvider.get();
  }

  public static void setDataModel( MyProfilePresenter presenter,PreferenceStore sharedPreference) {
    presenter.sharedPreference= sharedPreference;
  }

    public static void setAudioPlayer( MyProfilePresenter presenter, AudioPlayer audioPlayer) {
        presenter.audioPlayer= audioPlayer;
    }
    public static void setUserApi( MyProfilePresenter presenter, UserRepository userManager) {
        presenter.userManager= userManager;
    }

}
