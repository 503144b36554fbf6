/*
 * Fills an UpdateMeForThirdPartyJob's userManager, sharedPreference and analyticsManager fields
 * from three providers kept since construction. injectMembers narrows the raw Object to the job
 * type and hands it to injectJob, which calls each provider and forwards the result to a static
 * setter. The setters write the fields directly with no checks.
 */
package com.draralin.jobqueue.job;

import com.draralin.analytics.AnalyticsManager;
import com.draralin.api.user.UserRepository;
import com.draralin.model.PreferenceStore;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class UpdateMeForThirdPartyJobInjector implements MembersInjector {
	private Provider<UserRepository> userApiProvider;
	private Provider<PreferenceStore> eventRepositoryProvider;
	private Provider<AnalyticsManager> analyticsManagerProvider;

	public UpdateMeForThirdPartyJobInjector(
			Provider<UserRepository> userApiProvider,
			Provider<PreferenceStore> eventRepositoryProvider,
			Provider<AnalyticsManager> analyticsManagerProvider) {
		this.userApiProvider = userApiProvider;
		this.eventRepositoryProvider = eventRepositoryProvider;
		this.analyticsManagerProvider = analyticsManagerProvider;
	}

	@Override
	public void injectMembers(Object instance) {
		// Fails with ClassCastException for any other type. A null instance passes the cast and
		// fails at the first field write, in setUserApi.
		injectJob((UpdateMeForThirdPartyJob) instance);
	}

	public void injectJob(UpdateMeForThirdPartyJob instance) {
		setUserApi(instance, userApiProvider.get());
		setEventRepository(instance, eventRepositoryProvider.get());
		// The AnalyticsManager is resolved eagerly here, unlike in the notification handler
		// injectors, which hand out a Lazy.
		setAnalyticsManager(instance, analyticsManagerProvider.get());
	}

	public static void setUserApi(UpdateMeForThirdPartyJob instance,
			UserRepository userApi) {
		instance.userManager = userApi;
	}

	public static void setEventRepository(UpdateMeForThirdPartyJob instance,
			PreferenceStore eventRepository) {
		instance.sharedPreference = eventRepository;
	}

	public static void setAnalyticsManager(UpdateMeForThirdPartyJob instance,
			AnalyticsManager analyticsManager) {
		instance.analyticsManager = analyticsManager;
	}
}
