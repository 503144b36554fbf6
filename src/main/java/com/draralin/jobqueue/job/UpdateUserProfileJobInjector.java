/*
 * Fills an UpdateUserProfileJob's userManager, jobManager and sharedPreference fields from three
 * providers held since construction. injectMembers casts the raw Object to the job type. injectJob
 * reads the providers in the order user, job queue, preference store, and the static setters
 * assign each value with no checks.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.user.UserRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class UpdateUserProfileJobInjector implements MembersInjector {
	private Provider<UserRepository> userApiProvider;
	private Provider<UpdateHandler> jobQueueProvider;
	private Provider<PreferenceStore> eventRepositoryProvider;

	public UpdateUserProfileJobInjector(
			Provider<UserRepository> userApiProvider,
			Provider<UpdateHandler> jobQueueProvider,
			Provider<PreferenceStore> eventRepositoryProvider) {
		this.userApiProvider = userApiProvider;
		this.jobQueueProvider = jobQueueProvider;
		this.eventRepositoryProvider = eventRepositoryProvider;
	}

	@Override
	public void injectMembers(Object instance) {
		// A ClassCastException here means the injector received an object other than an
		// UpdateUserProfileJob.
		injectJob((UpdateUserProfileJob) instance);
	}

	public void injectJob(UpdateUserProfileJob instance) {
		setUserApi(instance, userApiProvider.get());
		setJobQueue(instance, jobQueueProvider.get());
		setEventRepository(instance, eventRepositoryProvider.get());
	}

	public static void setUserApi(UpdateUserProfileJob instance,
			UserRepository userApi) {
		instance.userManager = userApi;
	}

	/**
	 * Stores the UpdateHandler in jobManager; the jobQueue naming of the provider and the
	 * parameter does not carry over to the field.
	 */
	public static void setJobQueue(UpdateUserProfileJob instance,
			UpdateHandler jobQueue) {
		instance.jobManager = jobQueue;
	}

	public static void setEventRepository(UpdateUserProfileJob instance,
			PreferenceStore eventRepository) {
		instance.sharedPreference = eventRepository;
	}
}
