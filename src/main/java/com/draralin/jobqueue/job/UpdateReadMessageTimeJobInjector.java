/*
 * Fills an UpdateReadMessageTimeJob's roomManager and messageManager fields. injectMembers casts
 * the raw Object to the job type, injectJob reads the room provider and then the message provider,
 * and each static setter writes one field directly.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.message.MessageDao;
import com.draralin.api.room.RoomRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class UpdateReadMessageTimeJobInjector implements MembersInjector {
	private Provider<RoomRepository> roomApiProvider;
	private Provider<MessageDao> messageApiProvider;

	public UpdateReadMessageTimeJobInjector(
			Provider<RoomRepository> roomApiProvider,
			Provider<MessageDao> messageApiProvider) {
		this.roomApiProvider = roomApiProvider;
		this.messageApiProvider = messageApiProvider;
	}

	@Override
	public void injectMembers(Object instance) {
		injectJob((UpdateReadMessageTimeJob) instance);
	}

	public void injectJob(UpdateReadMessageTimeJob instance) {
		setRoomApi(instance, roomApiProvider.get());
		setMessageApi(instance, messageApiProvider.get());
	}

	/**
	 * Writes roomManager, despite the roomApi naming of the setter and its parameter. A null value
	 * is stored as is.
	 */
	public static void setRoomApi(UpdateReadMessageTimeJob instance,
			RoomRepository roomApi) {
		instance.roomManager = roomApi;
	}

	public static void setMessageApi(UpdateReadMessageTimeJob instance,
			MessageDao messageApi) {
		instance.messageManager = messageApi;
	}
}
