/*
 * Injects an UpdateReadMatchTimeJob through Dagger's MembersInjector contract: injectMembers casts
 * the raw Object, and injectJob passes one value from each provider to the static setters.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.DraralinApi;
import com.draralin.api.match.MatchDao;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills an UpdateReadMatchTimeJob: MatchDao into matchManager and DraralinApi into apiService.
 */
@SuppressWarnings("unchecked")
public final class UpdateReadMatchTimeJobInjector implements MembersInjector {
	private Provider<MatchDao> matchApiProvider;
	private Provider<DraralinApi> mainApiProvider;

	public UpdateReadMatchTimeJobInjector(
			Provider<MatchDao> matchApiProvider,
			Provider<DraralinApi> mainApiProvider) {
		this.matchApiProvider = matchApiProvider;
		this.mainApiProvider = mainApiProvider;
	}

	@Override
	public void injectMembers(Object instance) {
		// A wrong type throws ClassCastException here. A null instance gets past the cast and
		// fails in setMatchApi.
		injectJob((UpdateReadMatchTimeJob) instance);
	}

	public void injectJob(UpdateReadMatchTimeJob instance) {
		// If the MatchDao provider throws, setMainApi never runs and apiService keeps its previous
		// value.
		setMatchApi(instance, matchApiProvider.get());
		setMainApi(instance, mainApiProvider.get());
	}

	public static void setMatchApi(UpdateReadMatchTimeJob instance,
			MatchDao matchApi) {
		instance.matchManager = matchApi;
	}

	public static void setMainApi(UpdateReadMatchTimeJob instance,
			DraralinApi mainApi) {
		instance.apiService = mainApi;
	}
}
