/*
 * Wires a LeaveRoomJob through Dagger's MembersInjector contract: injectMembers casts the raw
 * Object, then injectJob reads the provider and stores the value through setMainApi.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.DraralinApi;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills a LeaveRoomJob's apiService field from the DraralinApi provider.
 */
@SuppressWarnings("unchecked")
public final class LeaveRoomJobInjector implements MembersInjector {
    private Provider<DraralinApi> mainApiProvider;

    public LeaveRoomJobInjector(Provider<DraralinApi> mainApiProvider) {
        this.mainApiProvider = mainApiProvider;
    }

    @Override
    public void injectMembers(Object instance) {
        injectJob((LeaveRoomJob) instance);
    }

    public void injectJob(LeaveRoomJob instance) {
        // Each call reads the provider again rather than caching it, so repeated injection may
        // assign a different DraralinApi, depending on the provider.
        setMainApi(instance, mainApiProvider.get());
    }

    public static void setMainApi(LeaveRoomJob instance, DraralinApi mainApi) {
        instance.apiService = mainApi;
    }
}
