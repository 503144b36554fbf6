/*
 * Fills the userManager, matchManager and sharedPreference fields of a MatchEventJob from three
 * providers supplied at construction. injectMembers casts the raw Object and delegates to
 * injectJob, which reads each provider once and passes the value to the matching static setter.
 * The setters write the fields directly, so those fields must be visible within the package.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.match.MatchDao;
import com.draralin.api.user.UserRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MatchEventJobInjector implements MembersInjector {
    private Provider<UserRepository> userApiProvider;
    private Provider<MatchDao> matchApiProvider;
    private Provider<PreferenceStore> eventRepositoryProvider;

    public MatchEventJobInjector(
            Provider<UserRepository> userApiProvider,
            Provider<MatchDao> matchApiProvider,
            Provider<PreferenceStore> eventRepositoryProvider) {
        this.userApiProvider = userApiProvider;
        this.matchApiProvider = matchApiProvider;
        this.eventRepositoryProvider = eventRepositoryProvider;
    }

    @Override
    public void injectMembers(Object instance) {
        // Passing any other type throws ClassCastException here, so this injector only works on a
        // MatchEventJob.
        injectJob((MatchEventJob) instance);
    }

    public void injectJob(MatchEventJob instance) {
        setUserApi(instance, userApiProvider.get());
        setMatchApi(instance, matchApiProvider.get());
        setEventRepository(instance, eventRepositoryProvider.get());
    }

    public static void setUserApi(MatchEventJob instance, UserRepository userApi) {
        instance.userManager = userApi;
    }

    public static void setMatchApi(MatchEventJob instance, MatchDao matchApi) {
        instance.matchManager = matchApi;
    }

    public static void setEventRepository(MatchEventJob instance, PreferenceStore eventRepository) {
        instance.sharedPreference = eventRepository;
    }
}
