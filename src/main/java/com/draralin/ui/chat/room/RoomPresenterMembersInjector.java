/*
 * Fills seven collaborators of a RoomPresenter, among them repositories, the message DAO,
 * analytics, preferences, an audio player and an update handler. injectMembers casts the raw
 * Object and delegates to injectRoomPresenter, which calls get on each stored provider and hands
 * the result to a static setter that does a single field assignment. The providers are kept from
 * construction and reused on every injection.
 */
package com.draralin.ui.chat.room;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.message.MessageDao;
import com.draralin.api.room.RoomRepository;
import com.draralin.api.user.UserRepository;
import com.draralin.jobqueue.job.UpdateHandler;
import com.draralin.model.PreferenceStore;
import com.draralin.model.player.AudioPlayer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RoomPresenterMembersInjector implements MembersInjector {
  private Provider<RoomRepository> roomProvider;

  private Provider<UserRepository> userProvider;

  /**
   * Named for a session, but it supplies the MessageDao stored in messageManager.
   */
  private Provider<MessageDao> sessionProvider;

  private Provider<AnalyticsManager> analyticsProvider;

  private Provider<PreferenceStore> modelProvider;

  /**
   * Supplies the UpdateHandler that injectJobQueue stores in the presenter's jobManager field.
   */
  private Provider<UpdateHandler> jobQueueProvider;

  private Provider<AudioPlayer> audioPlayerProvider;

  public RoomPresenterMembersInjector(
      Provider<RoomRepository> roomProvider,
      Provider<UserRepository> userProvider,
      Provider<MessageDao> sessionProvider,
      Provider<AnalyticsManager> analyticsProvider,
      Provider<PreferenceStore> modelProvider,
      Provider<UpdateHandler> jobQueueProvider,
      Provider<AudioPlayer> audioPlayerProvider) {
    this.roomProvider = roomProvider;
    this.userProvider = userProvider;
    this.sessionProvider = sessionProvider;
    this.analyticsProvider = analyticsProvider;
    this.modelProvider = modelProvider;
    this.jobQueueProvider = jobQueueProvider;
    this.audioPlayerProvider = audioPlayerProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectRoomPresenter((RoomPresenter) instance);
  }

  /**
   * The get calls run in this order, not constructor order: the audio player is fetched before the
   * update handler, so any provider with side effects sees that sequence.
   */
  public void injectRoomPresenter(RoomPresenter instance) {
    // A failing get leaves every field set on the lines above it in place and the later ones
    // untouched.
    injectRoom(instance, roomProvider.get());
    injectUser(instance, userProvider.get());
    injectMessage(instance, sessionProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
    injectModel(instance, modelProvider.get());
    injectAudioPlayer(instance, audioPlayerProvider.get());
    injectJobQueue(instance, jobQueueProvider.get());
  }

  public static void injectRoom(RoomPresenter instance, RoomRepository room) {
    instance.roomManager = room;
  }

  public static void injectUser(RoomPresenter instance, UserRepository user) {
    instance.userManager = user;
  }

  public static void injectMessage(RoomPresenter instance, MessageDao message) {
    instance.messageManager = message;
  }

  public static void injectAnalytics(RoomPresenter instance, AnalyticsManager analytics) {
    instance.analyticsManager = analytics;
  }

  public static void injectModel(RoomPresenter instance, PreferenceStore model) {
    instance.sharedPreference = model;
  }

  public static void injectAudioPlayer(RoomPresenter instance, AudioPlayer player) {
    instance.audioPlayer = player;
  }

  /**
   * The parameter is an UpdateHandler, assigned to a field named jobManager.
   */
  public static void injectJobQueue(RoomPresenter instance, UpdateHandler jobQueue) {
    instance.jobManager = jobQueue;
  }
}
