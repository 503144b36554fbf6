/*
 * Supplies Dagger with the app's shared objects, all built from the one Context passed to the
 * constructor. These are preferences, the API service, Gson, repositories, analytics trackers, the
 * job queue and the audio recorder and player. The repositories are wired from the same
 * DraralinApi, Gson and UpdateHandler instances, so they all share one network client, one JSON
 * mapper and one update path. The analytics, update-handler and A/B-test providers take
 * dagger.Lazy arguments, so the tracker, JobManager and AnalyticsManager are only built when their
 * holder first calls get().
 */
package com.draralin

import android.content.Context
import com.birbit.android.jobqueue.JobManager
import com.crashlytics.android.Crashlytics
import com.draralin.abtest.AbTestManager
import com.draralin.abtest.TaplyticsAbTestManager
import com.draralin.analytics.AnalyticsManager
import com.draralin.analytics.AnalyticsManagerImpl
import com.draralin.api.ApiServiceFactory
import com.draralin.api.DraralinApi
import com.draralin.api.analytics.CompositeTracker
import com.draralin.api.analytics.TaplyticsClient
import com.draralin.api.competition.CompetitionApi
import com.draralin.api.competition.CompetitionRepositoryImpl
import com.draralin.api.match.MatchDao
import com.draralin.api.match.MatchRepositoryImpl
import com.draralin.api.message.MessageDao
import com.draralin.api.message.MessageRepositoryImpl
import com.draralin.api.room.RoomRepository
import com.draralin.api.room.RoomRepositoryImpl
import com.draralin.api.task.TaskManager
import com.draralin.api.task.TaskWorker
import com.draralin.api.user.UserRepository
import com.draralin.api.user.UserRepositoryImpl
import com.draralin.jobqueue.job.DraralinJobManagerImpl
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.PreferenceStore
import com.draralin.model.SharedPreferencesStore
import com.draralin.model.player.AudioPlayer
import com.draralin.model.player.ExoAudioPlayer
import com.draralin.model.recorder.AudioRecorder
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.mixpanel.android.mpmetrics.MixpanelAPI
import dagger.Lazy
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import javax.inject.Singleton

/**
 * Builds what the graph hands out. DaggerAppComponent caches each result as a singleton, except the
 * notification Context, which it asks for on every injection.
 */
@Module
class AppModule(private val context: Context) {

    @Provides
    fun provideContext(): Context = context

    /**
     * One store instance backs both the API factory below and RoomRepositoryImpl.
     */
    @Provides @Singleton
    fun provideSharedPreference(): PreferenceStore = SharedPreferencesStore(context)

    /**
     * The API host comes from the system property [BASE_URL_PROPERTY]; unset, the API's own default
     * host stays.
     */
    @Provides @Singleton
    fun provideApiService(sharedPreference: PreferenceStore): DraralinApi =
            ApiServiceFactory.createApiService(sharedPreference, System.getProperty(BASE_URL_PROPERTY))

    /**
     * One Gson instance is shared by the user, match, message and competition repositories and by
     * the task manager.
     */
    @Provides @Singleton
    fun provideGson(): Gson = Gson()

    /**
     * MessageRepositoryImpl and RoomRepositoryImpl both take this repository, so it has to resolve
     * before either of them.
     */
    @Provides @Singleton
    fun provideUserManager(apiService: DraralinApi, gson: Gson): UserRepository =
            UserRepositoryImpl(apiService, gson)

    @Provides @Singleton
    fun provideFirebaseAnalytics(): FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    @Provides @Singleton
    fun provideMixpanelApi(): MixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN)

    @Provides @Singleton
    fun provideTaplyticsWrapper(): TaplyticsClient = TaplyticsClient()

    @Provides @Singleton
    fun provideFacebookAppEventsLogger(): AppEventsLogger = AppEventsLogger.newLogger(context)

    /**
     * Crashlytics is not in the graph: the kit is the one given to Fabric.with at start-up.
     */
    @Provides @Singleton
    fun provideIntegratedAnalytics(firebase: FirebaseAnalytics,
                                   mixpanel: MixpanelAPI,
                                   taplyticsWrapper: TaplyticsClient,
                                   appEventsLogger: AppEventsLogger): CompositeTracker =
            CompositeTracker(mixpanel, firebase, taplyticsWrapper, appEventsLogger, Crashlytics.getInstance())

    /**
     * Both consumers in this module take the JobManager through Lazy. Building the analytics
     * manager or the update handler therefore does not create the queue.
     */
    @Provides @Singleton
    fun provideJobManager(): JobManager = DraralinJobManagerImpl.createJobManager(context)

    /**
     * Neither the four-way tracker nor the JobManager is constructed until AnalyticsManagerImpl
     * calls get() on its Lazy.
     */
    @Provides @Singleton
    fun provideAnalyticsManager(lzTracker: Lazy<CompositeTracker>, lzJobManager: Lazy<JobManager>): AnalyticsManager =
            AnalyticsManagerImpl(lzTracker, lzJobManager)

    /**
     * The match, competition and room repositories all receive this same UpdateHandler instance.
     */
    @Provides @Singleton
    fun provideAppJobManager(lzJobManager: Lazy<JobManager>): UpdateHandler = DraralinJobManagerImpl(lzJobManager)

    @Provides @Singleton
    fun provideAudioRecorder(): AudioRecorder = AudioRecorder()

    @Provides @Singleton
    fun provideMatchManager(apiService: DraralinApi, jobManager: UpdateHandler, gson: Gson): MatchDao =
            MatchRepositoryImpl(apiService, jobManager, gson)

    @Provides @Singleton
    fun provideMessageManager(apiService: DraralinApi, userManager: UserRepository, gson: Gson): MessageDao =
            MessageRepositoryImpl(apiService, userManager, gson)

    @Provides @Singleton
    fun provideCompetitionManager(apiService: DraralinApi, jobManager: UpdateHandler, gson: Gson): CompetitionApi =
            CompetitionRepositoryImpl(apiService, jobManager, gson)

    /**
     * This is the only OkHttpClient this module provides. Any injection point asking for an
     * OkHttpClient receives the audio player's client.
     */
    @Provides @Singleton
    fun provideAudioPlayerOkHttpClient(): OkHttpClient = ExoAudioPlayer.createHttpClient(context)

    @Provides @Singleton
    fun provideAudioPlayer(okHttpClient: OkHttpClient): AudioPlayer = ExoAudioPlayer(context, okHttpClient)

    @Provides @Singleton
    fun provideRoomManager(sharedPreference: PreferenceStore,
                           userManager: UserRepository,
                           apiService: DraralinApi,
                           jobManager: UpdateHandler): RoomRepository =
            RoomRepositoryImpl(sharedPreference, userManager, apiService, jobManager)

    /**
     * The A/B test manager reaches analytics only through Lazy, so creating it does not build
     * AnalyticsManagerImpl.
     */
    @Provides @Singleton
    fun provideAbTestManager(lzAnalyticsManager: Lazy<AnalyticsManager>): AbTestManager =
            TaplyticsAbTestManager(lzAnalyticsManager)

    /**
     * TaskManager depends on the message repository, which in turn needs the user repository.
     */
    @Provides @Singleton
    fun provideTaskManager(apiService: DraralinApi, messageManager: MessageDao, gson: Gson): TaskWorker =
            TaskManager(apiService, messageManager, gson)

    /**
     * BASE_URL_PROPERTY is public and can be set as a system property before the graph is built.
     * MIXPANEL_TOKEN stays private to this module.
     */
    companion object {
        /** The system property that points the app at another API host. */
        const val BASE_URL_PROPERTY = "draralin.api.baseUrl"
        private const val MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN"
    }
}
