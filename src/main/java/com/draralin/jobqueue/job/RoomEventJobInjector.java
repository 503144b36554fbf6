/*
 * Fills a RoomEventJob with a RoomRepository, a PreferenceStore and an UpdateHandler, each taken
 * from its own provider when injectJob runs. injectMembers casts the raw Object to RoomEventJob
 * and delegates, and each static setter writes one field directly.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.room.RoomRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class RoomEventJobInjector implements MembersInjector {
	private Provider<RoomRepository> roomApiProvider;
	private Provider<PreferenceStore> eventRepositoryProvider;
	private Provider<UpdateHandler> jobQueueProvider;

	public RoomEventJobInjector(
			Provider<RoomRepository> roomApiProvider,
			Provider<PreferenceStore> eventRepositoryProvider,
			Provider<UpdateHandler> jobQueueProvider) {
		this.roomApiProvider = roomApiProvider;
		this.eventRepositoryProvider = eventRepositoryProvider;
		this.jobQueueProvider = jobQueueProvider;
	}

	@Override
	public void injectMembers(Object instance) {
		injectJob((RoomEventJob) instance);
	}

	/**
	 * Reads each provider once per call, so injecting the same job twice overwrites all three
	 * fields.
	 */
	public void injectJob(RoomEventJob instance) {
		setRoomApi(instance, roomApiProvider.get());
		setEventRepository(instance, eventRepositoryProvider.get());
		setJobQueue(instance, jobQueueProvider.get());
	}

	public static void setRoomApi(RoomEventJob instance,
			RoomRepository roomApi) {
		instance.roomManager = roomApi;
	}

	public static void setEventRepository(RoomEventJob instance,
			PreferenceStore eventRepository) {
		instance.sharedPreference = eventRepository;
	}

	/**
	 * Stores the UpdateHandler in jobManager, so the job holds it under that name even though the
	 * provider and the parameter call it jobQueue.
	 */
	public static void setJobQueue(RoomEventJob instance,
			UpdateHandler jobQueue) {
		instance.jobManager = jobQueue;
	}
}
