/*
 * Fills four fields of a CompetitionEventJob with values taken from providers held since
 * construction. injectMembers narrows the raw Object to the job type. injectJob calls each
 * provider once per injection and passes the result to a static setter, and each setter assigns
 * one field with no null check. The setters map as follows: setUserApi to userManager, setRoomApi
 * to roomManager, setCompetitionApi to competitionManager and setEventRepository to
 * sharedPreference.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.competition.CompetitionApi;
import com.draralin.api.room.RoomRepository;
import com.draralin.api.user.UserRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class CompetitionEventJobInjector implements MembersInjector {
    private Provider<UserRepository> userApiProvider;
    private Provider<RoomRepository> roomApiProvider;
    private Provider<CompetitionApi> competitionApiProvider;
    private Provider<PreferenceStore> eventRepositoryProvider;

    public CompetitionEventJobInjector(
            Provider<UserRepository> userApiProvider,
            Provider<RoomRepository> roomApiProvider,
            Provider<CompetitionApi> competitionApiProvider,
            Provider<PreferenceStore> eventRepositoryProvider) {
        this.userApiProvider = userApiProvider;
        this.roomApiProvider = roomApiProvider;
        this.competitionApiProvider = competitionApiProvider;
        this.eventRepositoryProvider = eventRepositoryProvider;
    }

    @Override
    public void injectMembers(Object instance) {
        injectJob((CompetitionEventJob) instance);
    }

    /**
     * Providers are read in the order shown. If one throws, the fields set before it keep their
     * new values and the rest stay unchanged.
     */
    public void injectJob(CompetitionEventJob instance) {
        setUserApi(instance, userApiProvider.get());
        setRoomApi(instance, roomApiProvider.get());
        setCompetitionApi(instance, competitionApiProvider.get());
        setEventRepository(instance, eventRepositoryProvider.get());
    }

    /**
     * Because it is static, this setter can be called without an injector to set this single
     * field.
     */
    public static void setUserApi(CompetitionEventJob instance, UserRepository userApi) {
        instance.userManager = userApi;
    }

    public static void setRoomApi(CompetitionEventJob instance, RoomRepository roomApi) {
        instance.roomManager = roomApi;
    }

    public static void setCompetitionApi(CompetitionEventJob instance, CompetitionApi competitionApi) {
        instance.competitionManager = competitionApi;
    }

    public static void setEventRepository(CompetitionEventJob instance, PreferenceStore eventRepository) {
        instance.sharedPreference = eventRepository;
    }
}
