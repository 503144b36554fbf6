/*
 * Fills four collaborators of a ChatPresenter from four providers held since construction.
 * injectMembers casts the raw Object to ChatPresenter and delegates; injectChatPresenter asks each
 * provider once per call and passes the value to a static setter that only assigns a field. The
 * setters can also be called on their own with ready values.
 */
package com.draralin.ui.chat;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.message.MessageDao;
import com.draralin.api.room.RoomRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatPresenterMembersInjector implements MembersInjector {
  private Provider<PreferenceStore> modelProvider;

  private Provider<RoomRepository> roomProvider;

  /**
   * Despite its name, this provider supplies the MessageDao that ends up in messageManager.
   */
  private Provider<MessageDao> sessionProvider;

  private Provider<AnalyticsManager> analyticsProvider;

  public ChatPresenterMembersInjector(
      Provider<PreferenceStore> modelProvider,
      Provider<RoomRepository> roomProvider,
      Provider<MessageDao> sessionProvider,
      Provider<AnalyticsManager> analyticsProvider) {
    this.modelProvider = modelProvider;
    this.roomProvider = roomProvider;
    this.sessionProvider = sessionProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectChatPresenter((ChatPresenter) instance);
  }

  /**
   * Providers are asked one at a time in this order; if a later get throws, the fields set before
   * it stay set.
   */
  public void injectChatPresenter(ChatPresenter instance) {
    injectModel(instance, modelProvider.get());
    injectRoom(instance, roomProvider.get());
    injectMessage(instance, sessionProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
  }

  public static void injectModel(ChatPresenter instance, PreferenceStore model) {
    instance.sharedPreference = model;
  }

  public static void injectRoom(ChatPresenter instance, RoomRepository room) {
    instance.roomManager = room;
  }

  public static void injectMessage(ChatPresenter instance, MessageDao message) {
    instance.messageManager = message;
  }

  public static void injectAnalytics(ChatPresenter instance, AnalyticsManager analytics) {
    instance.analyticsManager = analytics;
  }
}
