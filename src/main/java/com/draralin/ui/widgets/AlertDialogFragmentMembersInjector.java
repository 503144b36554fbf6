/*
 * Gives an AlertDialogFragment its RoomRepository in roomManager and its PreferenceStore in
 * sharedPreference. Both come from the constructor's providers via injectMembers and injectWidget,
 * or are set one at a time through the static inject methods.
 */
package com.draralin.ui.widgets;

import com.draralin.api.room.RoomRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AlertDialogFragmentMembersInjector implements MembersInjector {
  private Provider<RoomRepository> roomApiProvider;
  private Provider<PreferenceStore> dataModelProvider;

  public AlertDialogFragmentMembersInjector(
      Provider<RoomRepository> roomApiProvider,
      Provider<PreferenceStore> dataModelProvider) {
    this.roomApiProvider = roomApiProvider;
    this.dataModelProvider = dataModelProvider;
  }


    @Override
  public void injectMembers(Object instance) {
    // The cast fails with ClassCastException for anything but an AlertDialogFragment; a null gets
    // through and fails at the first field write.
    injectWidget((AlertDialogFragment) instance);
  }

  public void injectWidget(AlertDialogFragment widget) {
      widget.roomManager=roomApiProvider.get();
      widget.sharedPreference=dataModelProvider.get();
  }

    public static void injectRoomRepository( AlertDialogFragment widget, RoomRepository roomManager) {
        widget.roomManager= roomManager;
    }

    public static void injectPreferenceStore( AlertDialogFragment widget,PreferenceStore preferenceStore) {
        widget.sharedPreference= preferenceStore;
    }

}
