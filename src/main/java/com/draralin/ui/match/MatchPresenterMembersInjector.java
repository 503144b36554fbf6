/*
 * Fills five collaborators of a MatchPresenter: match DAO, user repository, competition API,
 * preference store and room repository. injectMembers casts the raw Object and delegates;
 * injectMatchPresenter calls get on each stored provider in turn and passes the value to a static
 * setter that performs one assignment. The providers are fixed at construction and reused for each
 * injection.
 */
package com.draralin.ui.match;

import com.draralin.api.competition.CompetitionApi;
import com.draralin.api.match.MatchDao;
import com.draralin.api.room.RoomRepository;
import com.draralin.api.user.UserRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MatchPresenterMembersInjector implements MembersInjector {
  private Provider<MatchDao> matchProvider;

  private Provider<UserRepository> userProvider;

  private Provider<CompetitionApi> competitionProvider;

  private Provider<PreferenceStore> modelProvider;

  private Provider<RoomRepository> roomProvider;

  public MatchPresenterMembersInjector(
      Provider<MatchDao> matchProvider,
      Provider<UserRepository> userProvider,
      Provider<CompetitionApi> competitionProvider,
      Provider<PreferenceStore> modelProvider,
      Provider<RoomRepository> roomProvider) {
    this.matchProvider = matchProvider;
    this.userProvider = userProvider;
    this.competitionProvider = competitionProvider;
    this.modelProvider = modelProvider;
    this.roomProvider = roomProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectMatchPresenter((MatchPresenter) instance);
  }

  /**
   * Order of get calls follows these lines; a provider that throws leaves the fields above it
   * assigned and the rest unchanged.
   */
  public void injectMatchPresenter(MatchPresenter instance) {
    injectMatchApi(instance, matchProvider.get());
    injectUserApi(instance, userProvider.get());
    injectCompetitionApi(instance, competitionProvider.get());
    injectPreferenceStore(instance, modelProvider.get());
    injectRoomRepository(instance, roomProvider.get());
  }

  public static void injectMatchApi(MatchPresenter instance, MatchDao match) {
    instance.matchManager = match;
  }

  public static void injectUserApi(MatchPresenter instance, UserRepository user) {
    instance.userManager = user;
  }

  /**
   * The CompetitionApi is stored in a field named configManager, not in a competition-named field.
   */
  public static void injectCompetitionApi(MatchPresenter instance, CompetitionApi competition) {
    instance.configManager = competition;
  }

  public static void injectPreferenceStore(MatchPresenter instance, PreferenceStore model) {
    instance.sharedPreference = model;
  }

  /**
   * The RoomRepository lands in roomManager; the setter is static so a caller with a ready
   * repository can skip the provider.
   */
  public static void injectRoomRepository(MatchPresenter instance, RoomRepository room) {
    instance.roomManager = room;
  }
}
