/*
 * Injects an UpdateReadCompetitionTimeJob through Dagger's MembersInjector contract: injectMembers
 * casts the raw Object, injectJob reads both providers in order, and each static setter assigns
 * one field without a null check.
 */
package com.draralin.jobqueue.job;

import com.draralin.api.DraralinApi;
import com.draralin.api.competition.CompetitionApi;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills an UpdateReadCompetitionTimeJob: CompetitionApi into competitionManager and DraralinApi into
 * apiService.
 */
@SuppressWarnings("unchecked")
public final class UpdateReadCompetitionTimeJobInjector implements MembersInjector {
	private Provider<CompetitionApi> competitionApiProvider;
	private Provider<DraralinApi> mainApiProvider;

	public UpdateReadCompetitionTimeJobInjector(
			Provider<CompetitionApi> competitionApiProvider,
			Provider<DraralinApi> mainApiProvider) {
		this.competitionApiProvider = competitionApiProvider;
		this.mainApiProvider = mainApiProvider;
	}

	@Override
	public void injectMembers(Object instance) {
		// Any argument that is not an UpdateReadCompetitionTimeJob throws ClassCastException here,
		// before either provider is read.
		injectJob((UpdateReadCompetitionTimeJob) instance);
	}

	/**
	 * Each call asks both providers again, so injecting twice replaces both fields with whatever
	 * the providers return at that time.
	 */
	public void injectJob(UpdateReadCompetitionTimeJob instance) {
		setCompetitionApi(instance, competitionApiProvider.get());
		setMainApi(instance, mainApiProvider.get());
	}

	public static void setCompetitionApi(UpdateReadCompetitionTimeJob instance,
			CompetitionApi competitionApi) {
		instance.competitionManager = competitionApi;
	}

	public static void setMainApi(UpdateReadCompetitionTimeJob instance,
			DraralinApi mainApi) {
		instance.apiService = mainApi;
	}
}
