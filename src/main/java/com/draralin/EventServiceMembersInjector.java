/*
 * Fills the dependency fields of an existing EventService rather than constructing one.
 * injectMembers casts its argument and delegates to injectFields. injectFields reads each provider
 * and assigns the value through a static setter that writes straight to the matching instance
 * field. Seven of the eight fields receive resolved objects. The UpdateHandler is passed as a Lazy
 * instead, so it is built only when the service first calls get on it. Each static setter can also
 * be called alone to replace a single field.
 */
package com.draralin;

import com.draralin.api.competition.CompetitionApi;
import com.draralin.api.match.MatchDao;
import com.draralin.api.message.MessageDao;
import com.draralin.api.room.RoomRepository;
import com.draralin.api.task.TaskWorker;
import com.draralin.api.user.UserRepository;
import com.draralin.jobqueue.job.UpdateHandler;
import com.draralin.model.PreferenceStore;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class EventServiceMembersInjector
    implements MembersInjector {
  private Provider<CompetitionApi> eventApiProvider;
  private Provider<MatchDao> syncApiProvider;
  private Provider<PreferenceStore> modelProvider;
  private Provider<TaskWorker> sessionApiProvider;
  private Provider<MessageDao> accountApiProvider;
  private Provider<UpdateHandler> jobCreatorProvider;
  private Provider<RoomRepository> roomApiProvider;
  private Provider<UserRepository> userApiProvider;

  public EventServiceMembersInjector(
      Provider<CompetitionApi> eventApiProvider,
      Provider<MatchDao> syncApiProvider,
      Provider<PreferenceStore> modelProvider,
      Provider<TaskWorker> sessionApiProvider,
      Provider<MessageDao> accountApiProvider,
      Provider<UpdateHandler> jobCreatorProvider,
      Provider<RoomRepository> roomApiProvider,
      Provider<UserRepository> userApiProvider) {
    this.eventApiProvider = eventApiProvider;
    this.syncApiProvider = syncApiProvider;
    this.modelProvider = modelProvider;
    this.sessionApiProvider = sessionApiProvider;
    this.accountApiProvider = accountApiProvider;
    this.jobCreatorProvider = jobCreatorProvider;
    this.roomApiProvider = roomApiProvider;
    this.userApiProvider = userApiProvider;
  }

  @Override
  public void injectMembers(Object service) {
    // Any argument that is not an EventService fails here with ClassCastException before any field
    // is set.
    injectFields((EventService) service);
  }

  /**
   * Each provider is queried once per call, so injecting the same instance again overwrites every
   * field with whatever the providers return the second time. If a provider throws, the fields set
   * before it stay assigned and the later ones keep their old values.
   */
  public void injectFields(EventService instance) {
    setAccountApi(instance, modelProvider.get());
    setMatchManager(instance, syncApiProvider.get());
    setMessageManager(instance, accountApiProvider.get());
    setCompetitionManager(instance, eventApiProvider.get());
    // DoubleCheck.lazy defers UpdateHandler creation until lzJobManager.get is first called and
    // caches the result for this instance from then on.
    setJobCreator(instance, DoubleCheck.lazy(jobCreatorProvider));
    setTaskManager(instance, sessionApiProvider.get());
    setRoomManager(instance, roomApiProvider.get());
    setUserManager(instance, userApiProvider.get());
  }

  /**
   * Stores the PreferenceStore in the sharedPreference field, whatever the parameter's name
   * suggests.
   */
  public static void setAccountApi(EventService instance, PreferenceStore accountApi) {
    instance.sharedPreference = accountApi;
  }

  public static void setMatchManager(EventService instance, MatchDao syncApi) {
    instance.matchManager = syncApi;
  }

  /**
   * Stores the MessageDao argument in messageManager.
   */
  public static void setMessageManager(EventService instance, MessageDao accountApi) {
    instance.messageManager = accountApi;
  }

  public static void setCompetitionManager(EventService instance, CompetitionApi eventApi) {
    instance.competitionManager = eventApi;
  }

  public static void setJobCreator(EventService instance, Lazy<UpdateHandler> jobCreator) {
    instance.lzJobManager = jobCreator;
  }

  public static void setTaskManager(EventService instance, TaskWorker sessionApi) {
    instance.taskManager = sessionApi;
  }

  public static void setRoomManager(EventService instance, RoomRepository roomApi) {
    instance.roomManager = roomApi;
  }

  public static void setUserManager(EventService instance, UserRepository userApi) {
    instance.userManager = userApi;
  }

}
