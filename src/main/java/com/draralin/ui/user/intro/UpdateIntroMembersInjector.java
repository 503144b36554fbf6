/*
 * Assigns userManager, sharedPreference and jobManager on an UpdateIntroPresenter. They are set
 * either all at once from the constructor's providers, through injectMembers and injectPresenter,
 * or one by one from values the caller supplies through the static setters, which overwrite
 * whatever was there.
 */
package com.draralin.ui.user.intro;

import com.draralin.api.user.UserRepository;
import com.draralin.jobqueue.job.UpdateHandler;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UpdateIntroMembersInjector implements MembersInjector {
  private Provider<UserRepository> userApiProvider;
  private Provider<PreferenceStore> dataModelProvider;
  private Provider<UpdateHandler> jobProvider;

  public UpdateIntroMembersInjector(
      Provider<UserRepository> userApiProvider,
      Provider<PreferenceStore> dataModelProvider,
      Provider<UpdateHandler> jobProvider) {
    this.userApiProvider = userApiProvider;
    this.dataModelProvider = dataModelProvider;
    this.jobProvider = jobProvider;
  }


    @Override
  public void injectMembers(Object instance) {
    // MembersInjector is used without a type argument, so the parameter is Object and this cast is
    // the only type check; a wrong type throws ClassCastException.
    injectPresenter((UpdateIntroPresenter) instance);
  }

  public void injectPresenter(UpdateIntroPresenter presenter) {
    // Each provider is asked once per call; whether repeated injections share an instance depends
    // on the provider's scope.
    presenter.userManager=userApiProvider.get();
    presenter.sharedPreference=dataModelProvider.get();
      presenter.jobManager=jobProvider.get();


  }

  public static void setUserApi( UpdateIntroPresenter presenter,UserRepository userManager) {
    presenter.userManager= userManager;
  }

    public static void setDataModel( UpdateIntroPresenter presenter, PreferenceStore sharedPreference) {
        presenter.sharedPreference= sharedPreference;
    }
    public static void setJobQueue( UpdateIntroPresenter presenter, UpdateHandler jobManager) {
        presenter.jobManager= jobManager;
    }

}
