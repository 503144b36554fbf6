/*
 * Fills the user repository of a SplashActivity: injectMembers casts and delegates, the instance
 * method takes a value from the provider on every call, and the static setter assigns it to
 * userManager.
 */
package com.draralin.ui;

import com.draralin.api.user.UserRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashActivityMembersInjector implements MembersInjector {
  private Provider<UserRepository> userProvider;

  public SplashActivityMembersInjector(Provider<UserRepository> userProvider) {
    this.userProvider = userProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectSplashActivity((SplashActivity) instance);
  }

  public void injectSplashActivity(SplashActivity instance) {
    // A null provider passed to the constructor only surfaces here, as a NullPointerException at
    // injection time.
    injectUser(instance, userProvider.get());
  }

  public static void injectUser(SplashActivity instance, UserRepository user) {
    instance.userManager = user;
  }
}
