/*
 * Fills a UserEventJob's userManager and sharedPreference fields through Dagger's MembersInjector
 * contract. injectMembers casts the raw Object, injectJob reads both providers once per call, and
 * each static setter assigns one field directly.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.user.UserRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class UserEventJobInjector implements MembersInjector {
    private Provider<UserRepository> userApiProvider;
    private Provider<PreferenceStore> eventRepositoryProvider;

    public UserEventJobInjector(
            Provider<UserRepository> userApiProvider,
            Provider<PreferenceStore> eventRepositoryProvider) {
        this.userApiProvider = userApiProvider;
        this.eventRepositoryProvider = eventRepositoryProvider;
    }

    @Override
    public void injectMembers(Object instance) {
        injectJob((UserEventJob) instance);
    }

    /**
     * If the user provider throws, sharedPreference is left untouched because the second setter
     * never runs.
     */
    public void injectJob(UserEventJob instance) {
        setUserApi(instance, userApiProvider.get());
        setEventRepository(instance, eventRepositoryProvider.get());
    }

    public static void setUserApi(UserEventJob instance, UserRepository userApi) {
        instance.userManager = userApi;
    }

    /**
     * Writes sharedPreference, so the eventRepository name of this setter refers to the
     * PreferenceStore value.
     */
    public static void setEventRepository(UserEventJob instance, PreferenceStore eventRepository) {
        instance.sharedPreference = eventRepository;
    }
}
