/*
 * Fills a MessageEventJob's messageManager and sharedPreference fields through Dagger's
 * MembersInjector contract. injectMembers casts, injectJob reads the two providers in order, and
 * the static setters assign the fields without checks.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.message.MessageDao;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MessageEventJobInjector implements MembersInjector {
    private Provider<MessageDao> messageApiProvider;
    private Provider<PreferenceStore> eventRepositoryProvider;

    public MessageEventJobInjector(
            Provider<MessageDao> messageApiProvider,
            Provider<PreferenceStore> eventRepositoryProvider) {
        this.messageApiProvider = messageApiProvider;
        this.eventRepositoryProvider = eventRepositoryProvider;
    }

    @Override
    public void injectMembers(Object instance) {
        injectJob((MessageEventJob) instance);
    }

    /**
     * A null returned by either provider is stored as is, because the setters do not reject it.
     */
    public void injectJob(MessageEventJob instance) {
        setMessageApi(instance, messageApiProvider.get());
        setEventRepository(instance, eventRepositoryProvider.get());
    }

    /**
     * Stores the MessageDao in messageManager, despite the messageApi naming of the setter.
     */
    public static void setMessageApi(MessageEventJob instance, MessageDao messageApi) {
        instance.messageManager = messageApi;
    }

    public static void setEventRepository(MessageEventJob instance, PreferenceStore eventRepository) {
        instance.sharedPreference = eventRepository;
    }
}
