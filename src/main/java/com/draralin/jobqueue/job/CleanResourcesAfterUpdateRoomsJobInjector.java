/*
 * Fills the four collaborator fields of a CleanResourcesAfterUpdateRoomsJob through Dagger's
 * MembersInjector contract. The constructor stores one Provider per field. injectMembers casts the
 * raw Object to the job type and hands it to injectJob, which asks each provider for a value and
 * passes it to a static setter that writes the field directly. Setter names differ from field
 * names: setRoomApi writes roomManager, setMessageApi writes messageManager, setMatchApi writes
 * matchManager and setEventRepository writes sharedPreference.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.match.MatchDao;
import com.draralin.api.message.MessageDao;
import com.draralin.api.room.RoomRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class CleanResourcesAfterUpdateRoomsJobInjector implements MembersInjector {
    private Provider<RoomRepository> roomApiProvider;
    private Provider<MessageDao> messageApiProvider;
    private Provider<MatchDao> matchApiProvider;
    private Provider<PreferenceStore> eventRepositoryProvider;

    public CleanResourcesAfterUpdateRoomsJobInjector(
            Provider<RoomRepository> roomApiProvider,
            Provider<MessageDao> messageApiProvider,
            Provider<MatchDao> matchApiProvider,
            Provider<PreferenceStore> eventRepositoryProvider) {
        this.roomApiProvider = roomApiProvider;
        this.messageApiProvider = messageApiProvider;
        this.matchApiProvider = matchApiProvider;
        this.eventRepositoryProvider = eventRepositoryProvider;
    }

    @Override
    public void injectMembers(Object instance) {
        // An argument of any other type fails here with ClassCastException before any field is
        // touched. A null argument passes the cast and fails at the first field write instead.
        injectJob((CleanResourcesAfterUpdateRoomsJob) instance);
    }

    public void injectJob(CleanResourcesAfterUpdateRoomsJob instance) {
        setRoomApi(instance, roomApiProvider.get());
        setMessageApi(instance, messageApiProvider.get());
        setMatchApi(instance, matchApiProvider.get());
        setEventRepository(instance, eventRepositoryProvider.get());
    }

    public static void setRoomApi(CleanResourcesAfterUpdateRoomsJob instance, RoomRepository roomApi) {
        instance.roomManager = roomApi;
    }

    public static void setMessageApi(CleanResourcesAfterUpdateRoomsJob instance, MessageDao messageApi) {
        instance.messageManager = messageApi;
    }

    public static void setMatchApi(CleanResourcesAfterUpdateRoomsJob instance, MatchDao matchApi) {
        instance.matchManager = matchApi;
    }

    public static void setEventRepository(CleanResourcesAfterUpdateRoomsJob instance, PreferenceStore eventRepository) {
        instance.sharedPreference = eventRepository;
    }
}
