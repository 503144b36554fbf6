/*
 * Wires the app's shared services into screens, presenters, background jobs and notification
 * handlers through a Dagger component. A caller chains builder(), appModule(...) and build(), and
 * the constructor then runs initialize, which wraps every AppModule factory in
 * DoubleCheck.provider so that each service is built once per component and then reused. Each
 * public inject overload hands its target to a private helper that writes the target's fields
 * through static injector classes. A helper passes either the instance itself, which builds the
 * service at injection time, or a DoubleCheck.lazy wrapper, which defers building until the target
 * first asks for it. Because every helper draws from the same memoized providers, all injected
 * targets share the services of the one component that injected them.
 */
package com.draralin;

import com.birbit.android.jobqueue.JobManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.draralin.abtest.AbTestManager;
import com.draralin.analytics.AnalyticsManager;
import com.draralin.analytics.AnalyticsManagerImpl;
import com.draralin.analytics.TrackJobInjector;
import com.draralin.api.DraralinApi;
import com.draralin.api.competition.CompetitionApi;
import com.draralin.api.match.MatchDao;
import com.draralin.api.message.MessageDao;
import com.draralin.api.room.RoomRepository;
import com.draralin.api.task.TaskWorker;
import com.draralin.api.analytics.CompositeTracker;
import com.draralin.api.analytics.TaplyticsClient;
import com.draralin.api.user.UserRepository;
import com.draralin.jobqueue.job.CleanResourcesAfterUpdateRoomsJob;
import com.draralin.jobqueue.job.CleanResourcesAfterUpdateRoomsJobInjector;
import com.draralin.jobqueue.job.CompetitionEventJob;
import com.draralin.jobqueue.job.CompetitionEventJobInjector;
import com.draralin.jobqueue.job.UpdateHandler;
import com.draralin.jobqueue.job.LeaveRoomJob;
import com.draralin.jobqueue.job.LeaveRoomJobInjector;
import com.draralin.jobqueue.job.MatchEventJob;
import com.draralin.jobqueue.job.MatchEventJobInjector;
import com.draralin.jobqueue.job.MessageEventJob;
import com.draralin.jobqueue.job.MessageEventJobInjector;
import com.draralin.jobqueue.job.RoomEventJob;
import com.draralin.jobqueue.job.RoomEventJobInjector;
import com.draralin.jobqueue.job.UpdateMeForThirdPartyJob;
import com.draralin.jobqueue.job.UpdateMeForThirdPartyJobInjector;
import com.draralin.jobqueue.job.UpdateReadCompetitionTimeJob;
import com.draralin.jobqueue.job.UpdateReadCompetitionTimeJobInjector;
import com.draralin.jobqueue.job.UpdateReadMatchTimeJob;
import com.draralin.jobqueue.job.UpdateReadMatchTimeJobInjector;
import com.draralin.jobqueue.job.UpdateReadMessageTimeJob;
import com.draralin.jobqueue.job.UpdateReadMessageTimeJobInjector;
import com.draralin.jobqueue.job.UpdateUserProfileJob;
import com.draralin.jobqueue.job.UpdateUserProfileJobInjector;
import com.draralin.jobqueue.job.UserEventJob;
import com.draralin.jobqueue.job.UserEventJobInjector;
import com.draralin.model.PreferenceStore;
import com.draralin.model.player.AudioPlayer;
import com.draralin.model.recorder.AudioRecorder;
import com.draralin.notificaion.onesignal.NotificationOpenedHandler;
import com.draralin.notificaion.onesignal.NotificationReceivedHandler;
import com.draralin.notificaion.onesignal.OneSignalNotificationReceiverInjector;
import com.draralin.notificaion.onesignal.OneSignalNotificationServiceInjector;
import com.draralin.ui.ImageViewerActivity;
import com.draralin.ui.ImageViewerActivityMembersInjector;
import com.draralin.ui.SplashActivity;
import com.draralin.ui.SplashActivityMembersInjector;
import com.draralin.ui.audio.AudioRecorderPresenter;
import com.draralin.ui.audio.AudioRecorderPresenterMembersInjector;
import com.draralin.ui.chat.ChatPresenter;
import com.draralin.ui.chat.ChatPresenterMembersInjector;
import com.draralin.ui.chat.room.RoomPresenter;
import com.draralin.ui.chat.room.RoomPresenterMembersInjector;
import com.draralin.ui.main.MainPresenter;
import com.draralin.ui.main.MainPresenterMembersInjector;
import com.draralin.ui.match.MatchFragment;
import com.draralin.ui.match.MatchFragmentMembersInjector;
import com.draralin.ui.match.MatchPresenter;
import com.draralin.ui.match.MatchPresenterMembersInjector;
import com.draralin.ui.match.reply.ReplyPresenter;
import com.draralin.ui.match.reply.ReplyPresenterMembersInjector;
import com.draralin.ui.match.story.StoryPresenter;
import com.draralin.ui.match.story.StoryPresenterMembersInjector;
import com.draralin.ui.match.story.create.CreateMatchActivity;
import com.draralin.ui.match.story.create.CreateMatchActivityMembersInjector;
import com.draralin.ui.match.story.create.CreateMatchPresenter;
import com.draralin.ui.match.story.create.CreateMatchPresenterMembersInjector;
import com.draralin.ui.match.story.detail.StoryDetailMembersInjector;
import com.draralin.ui.match.story.detail.StoryDetailPresenter;
import com.draralin.ui.register.RegisterMembersInjector;
import com.draralin.ui.register.RegisterPresenter;
import com.draralin.ui.register.record.IntroAudioActivity;
import com.draralin.ui.register.record.IntroAudioActivityMembersInjector;
import com.draralin.ui.register.record.IntroAudioPresenter;
import com.draralin.ui.register.record.IntroAudioPresenterMembersInjector;
import com.draralin.ui.user.edit.EditProfileMembersInjector;
import com.draralin.ui.user.edit.EditProfilePresenter;
import com.draralin.ui.user.intro.UpdateIntroMembersInjector;
import com.draralin.ui.user.intro.UpdateIntroPresenter;
import com.draralin.ui.user.profile.MyProfileMembersInjector;
import com.draralin.ui.user.profile.MyProfilePresenter;
import com.draralin.ui.user.profile.UserProfileMembersInjector;
import com.draralin.ui.user.profile.UserProfilePresenter;
import com.draralin.ui.widgets.AlertDialogFragment;
import com.draralin.ui.widgets.AlertDialogFragmentMembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Services are memoized per instance of this class: two instances built by two build() calls hold
 * separate DoubleCheck wrappers, so targets injected by different instances get services from
 * different providers.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Read only by the two notification-handler helpers, which call ContextFactory.create(module) on
   * every injection instead of going through a memoized provider; initialize reads builder.module
   * directly and assigns this field at its end.
   */
  private AppModule module;

  /**
   * Memoized PreferenceStore at the root of the graph: draralinApiProvider and
   * roomRepositoryProvider are built from it, and the helpers hand it out under several injector
   * names (setDataModel, injectModel, injectPreferenceStore, setEventRepository, setAccountApi),
   * all of which receive this one provider's instance.
   */
  private Provider<PreferenceStore> session;

  private Provider<DraralinApi> draralinApiProvider;

  private Provider<Gson> gsonProvider;

  private Provider<UserRepository> userApiProvider;

  private Provider<FirebaseAnalytics> firebaseAnalyticsProvider;

  private Provider<MixpanelAPI> mixpanelProvider;

  private Provider<TaplyticsClient> trackerClientProvider;

  private Provider<AppEventsLogger> appEventsLoggerProvider;

  /**
   * Built from the four analytics client providers above it, so it can only be assigned after all
   * four.
   */
  private Provider<CompositeTracker> eventTrackerProvider;

  private Provider<JobManager> jobManagerProvider;

  /**
   * Shared by the analytics setters of presenters, activities, jobs and handlers, and is the one
   * dependency of abTestManagerProvider.
   */
  private Provider<AnalyticsManager> analyticsManagerProvider;

  /**
   * Holds the UpdateHandler produced by JobCreatorFactory from jobManagerProvider; helpers pass it
   * to setters named setJobQueue, injectJobCreator and setJobCreator.
   */
  private Provider<UpdateHandler> jobCreatorProvider;

  private Provider<AudioRecorder> audioRecorderProvider;

  /**
   * Holds a MatchDao even though the field and its factory are named differently; every "matchApi"
   * setter below receives this instance.
   */
  private Provider<MatchDao> matchApiProvider;

  private Provider<MessageDao> messageApiProvider;

  private Provider<CompetitionApi> competitionApiProvider;

  /**
   * In the shown code the client is passed only to AudioPlayerFactory, so the audio player is its
   * single consumer here.
   */
  private Provider<OkHttpClient> okHttpClientProvider;

  private Provider<AudioPlayer> audioPlayerProvider;

  private Provider<RoomRepository> roomRepositoryProvider;

  private Provider<AbTestManager> abTestManagerProvider;

  /**
   * Built from draralinApiProvider, messageApiProvider and gsonProvider, and handed only to
   * EventService.
   */
  private Provider<TaskWorker> taskWorkerProvider;

  /**
   * Private so that instances come only from Builder.build, which has already rejected a missing
   * module before initialize reads builder.module.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Each call returns a fresh Builder with no module set, so appModule must be called before
   * build.
   */
  public static Builder builder() {
    return new Builder();
  }

  // Scoped providers are created in dependency order.
  private void initialize(Builder builder) {
    // DoubleCheck.provider makes the first get() run the factory and every later get() return that
    // same object, with locking so that concurrent first calls still build once. Assignment order
    // matters because each create call receives the provider fields as they stand at that moment;
    // a field passed before it is assigned would still be null in Java, and the factory would keep
    // that null. session comes first since draralinApiProvider and roomRepositoryProvider take it.
    this.session = DoubleCheck.provider(DataModelFactory.create(builder.module));
    // Only the session provider object is passed here and DoubleCheck.provider calls no get(), so
    // the API client itself is not built until something first requests it.
    this.draralinApiProvider =
        DoubleCheck.provider(ApiClientFactory.create(builder.module, session));
    this.gsonProvider = DoubleCheck.provider(GsonFactory.create(builder.module));
    // Needs both draralinApiProvider and gsonProvider already assigned; it must in turn precede
    // messageApiProvider and roomRepositoryProvider, which take it.
    this.userApiProvider =
        DoubleCheck.provider(
            UserApiFactory.create(builder.module, draralinApiProvider, gsonProvider));
    // The four analytics clients take only the module, so their order among themselves does not
    // matter, but all four must come before eventTrackerProvider.
    this.firebaseAnalyticsProvider =
        DoubleCheck.provider(FirebaseAnalyticsFactory.create(builder.module));
    this.mixpanelProvider =
        DoubleCheck.provider(MixpanelFactory.create(builder.module));
    this.trackerClientProvider =
        DoubleCheck.provider(AnalyticsEventsFactory.create(builder.module));
    this.appEventsLoggerProvider =
        DoubleCheck.provider(FacebookLoggerFactory.create(builder.module));
    this.eventTrackerProvider =
        DoubleCheck.provider(
            AnalyticsAggregatorFactory.create(
                builder.module,
                firebaseAnalyticsProvider,
                mixpanelProvider,
                trackerClientProvider,
                appEventsLoggerProvider));
    // The JobManager provider is needed by both analyticsManagerProvider and jobCreatorProvider,
    // which therefore receive the same memoized JobManager.
    this.jobManagerProvider =
        DoubleCheck.provider(JobManagerFactory.create(builder.module));
    this.analyticsManagerProvider =
        DoubleCheck.provider(
            AnalyticsServiceFactory.create(
                builder.module, eventTrackerProvider, jobManagerProvider));
    // jobCreatorProvider has to be assigned before the match, competition and room repository
    // providers, all of which take it.
    this.jobCreatorProvider =
        DoubleCheck.provider(
            JobCreatorFactory.create(builder.module, jobManagerProvider));
    this.audioRecorderProvider =
        DoubleCheck.provider(RecorderFactory.create(builder.module));
    // The match and competition providers take the same three dependencies (draralinApiProvider,
    // jobCreatorProvider, gsonProvider), so both depend on everything assigned up to this point.
    this.matchApiProvider =
        DoubleCheck.provider(
            SyncApiFactory.create(
                builder.module, draralinApiProvider, jobCreatorProvider, gsonProvider));
    // Unlike the match provider, the message provider takes userApiProvider instead of
    // jobCreatorProvider.
    this.messageApiProvider =
        DoubleCheck.provider(
            MessageDaoFactory.create(
                builder.module, draralinApiProvider, userApiProvider, gsonProvider));
    this.competitionApiProvider =
        DoubleCheck.provider(
            EventApiFactory.create(
                builder.module, draralinApiProvider, jobCreatorProvider, gsonProvider));
    this.okHttpClientProvider =
        DoubleCheck.provider(HttpClientFactory.create(builder.module));
    this.audioPlayerProvider =
        DoubleCheck.provider(
            AudioPlayerFactory.create(builder.module, okHttpClientProvider));
    // Has the widest dependency set in the graph (session, userApiProvider, draralinApiProvider,
    // jobCreatorProvider), so it sits after all four are assigned.
    this.roomRepositoryProvider =
        DoubleCheck.provider(
            RoomApiFactory.create(
                builder.module, session, userApiProvider, draralinApiProvider, jobCreatorProvider));
    // Depends only on analyticsManagerProvider; it is injected only into ReplyPresenter.
    this.abTestManagerProvider =
        DoubleCheck.provider(
            AbTestManagerFactory.create(builder.module, analyticsManagerProvider));
    // Must follow messageApiProvider, which it takes along with draralinApiProvider and
    // gsonProvider.
    this.taskWorkerProvider =
        DoubleCheck.provider(
            TaskWorkerFactory.create(
                builder.module, draralinApiProvider, messageApiProvider, gsonProvider));
    // Stored last and only for the notification-handler helpers, which run after construction has
    // finished.
    this.module = builder.module;
  }

  /**
   * Each public inject overload forwards to the private helper for the same type and drops the
   * returned target. Java chooses the overload by the argument's declared type, so a subclass
   * instance passed as its parent type gets only the parent's fields injected.
   */
  @Override
  public void inject(SplashActivity activity) {
    injectSplashActivity(activity);
  }

  @Override
  public void inject(RegisterPresenter activityPresenter) {
    injectRegisterPresenter(activityPresenter);
  }

  @Override
  public void inject(AudioRecorderPresenter audioRecorderPresenter) {
    injectAudioRecorderPresenter(audioRecorderPresenter);
  }

  @Override
  public void inject(MainPresenter mainPresenter) {
    injectMainPresenter(mainPresenter);
  }

  @Override
  public void inject(MyProfilePresenter mainPresenter) {
    injectMyProfilePresenter(mainPresenter);
  }

  @Override
  public void inject(EditProfilePresenter editProfilePresenter) {
    injectEditProfilePresenter(editProfilePresenter);
  }

  @Override
  public void inject(IntroAudioPresenter introAudioPresenter) {
    injectIntroAudioPresenter(introAudioPresenter);
  }

  @Override
  public void inject(CreateMatchPresenter createMatchPresenter) {
    injectCreateMatchPresenter(createMatchPresenter);
  }

  @Override
  public void inject(UpdateIntroPresenter introActivityPresenter) {
    injectUpdateIntroPresenter(introActivityPresenter);
  }

  @Override
  public void inject(MatchPresenter matchPresenter) {
    injectMatchPresenter(matchPresenter);
  }

  @Override
  public void inject(StoryPresenter storyPresenter) {
    injectStoryPresenter(storyPresenter);
  }

  @Override
  public void inject(ReplyPresenter replyRepoPresenter) {
    injectReplyPresenter(replyRepoPresenter);
  }

  @Override
  public void inject(UserProfilePresenter userProfilePresenter) {
    injectUserProfilePresenter(userProfilePresenter);
  }

  @Override
  public void inject(StoryDetailPresenter storyDetailPresenter) {
    injectStoryDetailPresenter(storyDetailPresenter);
  }

  @Override
  public void inject(ChatPresenter matchPresenter) {
    injectChatPresenter(matchPresenter);
  }

  @Override
  public void inject(RoomPresenter matchPresenter) {
    injectRoomPresenter(matchPresenter);
  }

  /**
   * EventService is the only target that receives taskWorkerProvider, and it draws on nearly every
   * repository in the graph.
   */
  @Override
  public void inject(EventService eventService) {
    injectEventService(eventService);
  }

  @Override
  public void inject(AlertDialogFragment widget) {
    injectAlertDialogFragment(widget);
  }

  @Override
  public void inject(UpdateReadMessageTimeJob updateReadMessageTimeJob) {
    injectUpdateReadMessageTimeJob(updateReadMessageTimeJob);
  }

  @Override
  public void inject(UpdateReadMatchTimeJob updateReadMatchTimeJob) {
    injectUpdateReadMatchTimeJob(updateReadMatchTimeJob);
  }

  @Override
  public void inject(UpdateReadCompetitionTimeJob updateReadCompetitionTimeJob) {
    injectUpdateReadCompetitionTimeJob(updateReadCompetitionTimeJob);
  }

  /**
   * Injects the job class nested in AnalyticsManagerImpl.Companion with the same memoized
   * AnalyticsManager that every other target receives.
   */
  @Override
  public void inject(AnalyticsManagerImpl.Companion.TrackJob trackJob) {
    injectTrackJob(trackJob);
  }

  @Override
  public void inject(UpdateUserProfileJob updateUserProfileJob) {
    injectUpdateUserProfileJob(updateUserProfileJob);
  }

  @Override
  public void inject(IntroAudioActivity activity) {
    injectIntroAudioActivity(activity);
  }

  @Override
  public void inject(CreateMatchActivity activity) {
    injectCreateMatchActivity(activity);
  }

  @Override
  public void inject(MatchFragment activity) {
    injectMatchFragment(activity);
  }

  @Override
  public void inject(MessageEventJob messageEventJob) {
    injectMessageEventJob(messageEventJob);
  }

  @Override
  public void inject(RoomEventJob roomEventJob) {
    injectRoomEventJob(roomEventJob);
  }

  @Override
  public void inject(CompetitionEventJob competitionEventJob) {
    injectCompetitionEventJob(competitionEventJob);
  }

  @Override
  public void inject(MatchEventJob matchEventJob) {
    injectMatchEventJob(matchEventJob);
  }

  @Override
  public void inject(UserEventJob userEventJob) {
    injectUserEventJob(userEventJob);
  }

  @Override
  public void inject(UpdateMeForThirdPartyJob updateMeForThirdPartyJob) {
    injectUpdateMeForThirdPartyJob(updateMeForThirdPartyJob);
  }

  @Override
  public void inject(CleanResourcesAfterUpdateRoomsJob cleanResourcesAfterUpdateRoomsJob) {
    injectCleanResourcesAfterUpdateRoomsJob(cleanResourcesAfterUpdateRoomsJob);
  }

  @Override
  public void inject(ImageViewerActivity activity) {
    injectImageViewerActivity(activity);
  }

  @Override
  public void inject(NotificationOpenedHandler oneSignalNotificationService) {
    injectNotificationOpenedHandler(oneSignalNotificationService);
  }

  @Override
  public void inject(NotificationReceivedHandler oneSignalNotificationReceiver) {
    injectNotificationReceivedHandler(oneSignalNotificationReceiver);
  }

  @Override
  public void inject(LeaveRoomJob leaveRoomJob) {
    injectLeaveRoomJob(leaveRoomJob);
  }

  /**
   * The get() call runs at injection time, so the first SplashActivity injection builds the
   * UserRepository unless an earlier get() has already done so.
   */
  private SplashActivity injectSplashActivity(SplashActivity activity) {
    SplashActivityMembersInjector.injectUser(activity, userApiProvider.get());
    return activity;
  }

  /**
   * Every dependency is passed as DoubleCheck.lazy, so injecting this presenter builds nothing.
   * Each service is built or fetched on the presenter's first Lazy.get(), and later Lazy.get()
   * calls return that same object.
   */
  private RegisterPresenter injectRegisterPresenter(RegisterPresenter presenter) {
    RegisterMembersInjector.setDataModel(presenter, DoubleCheck.lazy(session));
    RegisterMembersInjector.setUserApi(presenter, DoubleCheck.lazy(userApiProvider));
    RegisterMembersInjector.setAnalytics(
        presenter, DoubleCheck.lazy(analyticsManagerProvider));
    RegisterMembersInjector.setJobQueue(presenter, DoubleCheck.lazy(jobCreatorProvider));
    return presenter;
  }

  /**
   * Receives the memoized AudioRecorder, so every AudioRecorderPresenter injected by this
   * component shares one recorder.
   */
  private AudioRecorderPresenter injectAudioRecorderPresenter(AudioRecorderPresenter presenter) {
    AudioRecorderPresenterMembersInjector.injectRecorder(
        presenter, audioRecorderProvider.get());
    return presenter;
  }

  /**
   * All eight dependencies are deferred through DoubleCheck.lazy, like the register presenter.
   * Injection therefore stays cheap even though this presenter references the repositories,
   * analytics, the job handler and the raw DraralinApi.
   */
  private MainPresenter injectMainPresenter(MainPresenter presenter) {
    MainPresenterMembersInjector.injectPreferenceStore(presenter, DoubleCheck.lazy(session));
    MainPresenterMembersInjector.injectUserApi(presenter, DoubleCheck.lazy(userApiProvider));
    MainPresenterMembersInjector.injectMatchApi(presenter, DoubleCheck.lazy(matchApiProvider));
    MainPresenterMembersInjector.injectMessageApi(presenter, DoubleCheck.lazy(messageApiProvider));
    MainPresenterMembersInjector.injectCompetitionApi(
        presenter, DoubleCheck.lazy(competitionApiProvider));
    MainPresenterMembersInjector.injectAnalyticsManager(
        presenter, DoubleCheck.lazy(analyticsManagerProvider));
    MainPresenterMembersInjector.injectJobCreator(presenter, DoubleCheck.lazy(jobCreatorProvider));
    MainPresenterMembersInjector.injectDraralinApi(presenter, DoubleCheck.lazy(draralinApiProvider));
    return presenter;
  }

  /**
   * From here on most helpers call get() directly, so every listed service exists once injection
   * returns, and the presenter receives plain instances rather than Lazy wrappers.
   */
  private MyProfilePresenter injectMyProfilePresenter(MyProfilePresenter presenter) {
    MyProfileMembersInjector.setDataModel(presenter, session.get());
    MyProfileMembersInjector.setAudioPlayer(presenter, audioPlayerProvider.get());
    MyProfileMembersInjector.setUserApi(presenter, userApiProvider.get());
    return presenter;
  }

  /**
   * The analytics manager and job handler are built eagerly here, whereas the register presenter
   * receives the same services lazily.
   */
  private EditProfilePresenter injectEditProfilePresenter(EditProfilePresenter presenter) {
    EditProfileMembersInjector.setDataModel(presenter, session.get());
    EditProfileMembersInjector.setUserApi(presenter, userApiProvider.get());
    EditProfileMembersInjector.setAnalytics(presenter, analyticsManagerProvider.get());
    EditProfileMembersInjector.setJobQueue(presenter, jobCreatorProvider.get());
    return presenter;
  }

  private IntroAudioPresenter injectIntroAudioPresenter(IntroAudioPresenter presenter) {
    IntroAudioPresenterMembersInjector.setUserApi(presenter, userApiProvider.get());
    IntroAudioPresenterMembersInjector.setMatchDao(presenter, matchApiProvider.get());
    IntroAudioPresenterMembersInjector.setDataModel(presenter, session.get());
    IntroAudioPresenterMembersInjector.setJobQueue(presenter, jobCreatorProvider.get());
    IntroAudioPresenterMembersInjector.setAnalytics(
        presenter, analyticsManagerProvider.get());
    return presenter;
  }

  private CreateMatchPresenter injectCreateMatchPresenter(CreateMatchPresenter presenter) {
    CreateMatchPresenterMembersInjector.injectPreferenceStore(presenter, session.get());
    CreateMatchPresenterMembersInjector.injectMatchApi(presenter, matchApiProvider.get());
    CreateMatchPresenterMembersInjector.injectUserApi(presenter, userApiProvider.get());
    CreateMatchPresenterMembersInjector.injectAnalyticsManager(
        presenter, analyticsManagerProvider.get());
    return presenter;
  }

  private UpdateIntroPresenter injectUpdateIntroPresenter(UpdateIntroPresenter presenter) {
    UpdateIntroMembersInjector.setUserApi(presenter, userApiProvider.get());
    UpdateIntroMembersInjector.setDataModel(presenter, session.get());
    UpdateIntroMembersInjector.setJobQueue(presenter, jobCreatorProvider.get());
    return presenter;
  }

  /**
   * MatchPresenter receives five shared services, including the room repository, whose first get()
   * needs the user, API and job-handler providers already assigned in initialize.
   */
  private MatchPresenter injectMatchPresenter(MatchPresenter presenter) {
    MatchPresenterMembersInjector.injectMatchApi(presenter, matchApiProvider.get());
    MatchPresenterMembersInjector.injectUserApi(presenter, userApiProvider.get());
    MatchPresenterMembersInjector.injectCompetitionApi(presenter, competitionApiProvider.get());
    MatchPresenterMembersInjector.injectPreferenceStore(presenter, session.get());
    MatchPresenterMembersInjector.injectRoomRepository(presenter, roomRepositoryProvider.get());
    return presenter;
  }

  private StoryPresenter injectStoryPresenter(StoryPresenter presenter) {
    StoryPresenterMembersInjector.injectMatchApi(presenter, matchApiProvider.get());
    StoryPresenterMembersInjector.injectPreferenceStore(presenter, session.get());
    StoryPresenterMembersInjector.injectAnalyticsManager(presenter, analyticsManagerProvider.get());
    return presenter;
  }

  /**
   * This is the only helper that passes abTestManagerProvider; that get() builds the AbTestManager
   * on first use from the shared AnalyticsManager.
   */
  private ReplyPresenter injectReplyPresenter(ReplyPresenter presenter) {
    ReplyPresenterMembersInjector.injectMatchApi(presenter, matchApiProvider.get());
    ReplyPresenterMembersInjector.injectAudioPlayer(presenter, audioPlayerProvider.get());
    ReplyPresenterMembersInjector.injectCompetitionApi(presenter, competitionApiProvider.get());
    ReplyPresenterMembersInjector.injectPreferenceStore(presenter, session.get());
    ReplyPresenterMembersInjector.injectAnalyticsManager(presenter, analyticsManagerProvider.get());
    ReplyPresenterMembersInjector.injectUserApi(presenter, userApiProvider.get());
    ReplyPresenterMembersInjector.injectAbTestManager(presenter, abTestManagerProvider.get());
    return presenter;
  }

  private UserProfilePresenter injectUserProfilePresenter(UserProfilePresenter presenter) {
    UserProfileMembersInjector.setDataModel(presenter, session.get());
    UserProfileMembersInjector.setMatchDao(presenter, matchApiProvider.get());
    UserProfileMembersInjector.setUserApi(presenter, userApiProvider.get());
    UserProfileMembersInjector.setAnalytics(presenter, analyticsManagerProvider.get());
    UserProfileMembersInjector.setAudioPlayer(presenter, audioPlayerProvider.get());
    return presenter;
  }

  /**
   * StoryDetail receives six eager dependencies, the same set as ReplyPresenter minus the user and
   * A/B services plus the room repository.
   */
  private StoryDetailPresenter injectStoryDetailPresenter(StoryDetailPresenter presenter) {
    StoryDetailMembersInjector.injectPreferenceStore(presenter, session.get());
    StoryDetailMembersInjector.injectMatchApi(presenter, matchApiProvider.get());
    StoryDetailMembersInjector.injectCompetitionApi(presenter, competitionApiProvider.get());
    StoryDetailMembersInjector.injectRoomRepository(presenter, roomRepositoryProvider.get());
    StoryDetailMembersInjector.injectAnalyticsManager(presenter, analyticsManagerProvider.get());
    StoryDetailMembersInjector.injectAudioPlayer(presenter, audioPlayerProvider.get());
    return presenter;
  }

  private ChatPresenter injectChatPresenter(ChatPresenter presenter) {
    ChatPresenterMembersInjector.injectModel(presenter, session.get());
    ChatPresenterMembersInjector.injectRoom(presenter, roomRepositoryProvider.get());
    ChatPresenterMembersInjector.injectMessage(presenter, messageApiProvider.get());
    ChatPresenterMembersInjector.injectAnalytics(presenter, analyticsManagerProvider.get());
    return presenter;
  }

  private RoomPresenter injectRoomPresenter(RoomPresenter presenter) {
    RoomPresenterMembersInjector.injectRoom(presenter, roomRepositoryProvider.get());
    RoomPresenterMembersInjector.injectUser(presenter, userApiProvider.get());
    RoomPresenterMembersInjector.injectMessage(presenter, messageApiProvider.get());
    RoomPresenterMembersInjector.injectAnalytics(presenter, analyticsManagerProvider.get());
    RoomPresenterMembersInjector.injectModel(presenter, session.get());
    RoomPresenterMembersInjector.injectAudioPlayer(presenter, audioPlayerProvider.get());
    RoomPresenterMembersInjector.injectJobQueue(presenter, jobCreatorProvider.get());
    return presenter;
  }

  /**
   * Receives the session under the name setAccountApi, plus every repository and the task worker,
   * all built eagerly at injection.
   */
  private EventService injectEventService(EventService service) {
    EventServiceMembersInjector.setAccountApi(service, session.get());
    EventServiceMembersInjector.setMatchManager(service, matchApiProvider.get());
    EventServiceMembersInjector.setMessageManager(service, messageApiProvider.get());
    EventServiceMembersInjector.setCompetitionManager(service, competitionApiProvider.get());
    // This is the only deferred dependency of EventService, so its UpdateHandler (and the
    // JobManager behind it) is not required at injection time.
    EventServiceMembersInjector.setJobCreator(service, DoubleCheck.lazy(jobCreatorProvider));
    EventServiceMembersInjector.setTaskManager(service, taskWorkerProvider.get());
    EventServiceMembersInjector.setRoomManager(service, roomRepositoryProvider.get());
    EventServiceMembersInjector.setUserManager(service, userApiProvider.get());
    return service;
  }

  private AlertDialogFragment injectAlertDialogFragment(AlertDialogFragment widget) {
    AlertDialogFragmentMembersInjector.injectRoomRepository(widget, roomRepositoryProvider.get());
    AlertDialogFragmentMembersInjector.injectPreferenceStore(widget, session.get());
    return widget;
  }

  /**
   * The job helpers below always pass eager instances; each job receives the same memoized
   * repositories that the presenters use, so data changed by a job is seen through the same
   * objects.
   */
  private UpdateReadMessageTimeJob injectUpdateReadMessageTimeJob(UpdateReadMessageTimeJob job) {
    UpdateReadMessageTimeJobInjector.setRoomApi(job, roomRepositoryProvider.get());
    UpdateReadMessageTimeJobInjector.setMessageApi(job, messageApiProvider.get());
    return job;
  }

  /**
   * setMainApi receives the raw DraralinApi, the same instance that the repository providers were
   * built from.
   */
  private UpdateReadMatchTimeJob injectUpdateReadMatchTimeJob(UpdateReadMatchTimeJob job) {
    UpdateReadMatchTimeJobInjector.setMatchApi(job, matchApiProvider.get());
    UpdateReadMatchTimeJobInjector.setMainApi(job, draralinApiProvider.get());
    return job;
  }

  private UpdateReadCompetitionTimeJob injectUpdateReadCompetitionTimeJob(
      UpdateReadCompetitionTimeJob job) {
    UpdateReadCompetitionTimeJobInjector.setCompetitionApi(
        job, competitionApiProvider.get());
    UpdateReadCompetitionTimeJobInjector.setMainApi(job, draralinApiProvider.get());
    return job;
  }

  private AnalyticsManagerImpl.Companion.TrackJob injectTrackJob(
      AnalyticsManagerImpl.Companion.TrackJob job) {
    TrackJobInjector.setAnalyticsManager(job, analyticsManagerProvider.get());
    return job;
  }

  private UpdateUserProfileJob injectUpdateUserProfileJob(UpdateUserProfileJob job) {
    UpdateUserProfileJobInjector.setUserApi(job, userApiProvider.get());
    UpdateUserProfileJobInjector.setJobQueue(job, jobCreatorProvider.get());
    // The session PreferenceStore is passed under the name setEventRepository, here and in the
    // other event jobs.
    UpdateUserProfileJobInjector.setEventRepository(job, session.get());
    return job;
  }

  private IntroAudioActivity injectIntroAudioActivity(IntroAudioActivity activity) {
    IntroAudioActivityMembersInjector.setAnalytics(
        activity, analyticsManagerProvider.get());
    return activity;
  }

  private CreateMatchActivity injectCreateMatchActivity(CreateMatchActivity activity) {
    CreateMatchActivityMembersInjector.injectAnalyticsManager(
        activity, analyticsManagerProvider.get());
    return activity;
  }

  private MatchFragment injectMatchFragment(MatchFragment fragment) {
    MatchFragmentMembersInjector.injectAnalyticsManager(fragment, analyticsManagerProvider.get());
    MatchFragmentMembersInjector.injectPreferenceStore(fragment, session.get());
    return fragment;
  }

  /**
   * Message events get only the message DAO and the session, with no job handler, unlike room
   * events.
   */
  private MessageEventJob injectMessageEventJob(MessageEventJob job) {
    MessageEventJobInjector.setMessageApi(job, messageApiProvider.get());
    MessageEventJobInjector.setEventRepository(job, session.get());
    return job;
  }

  private RoomEventJob injectRoomEventJob(RoomEventJob job) {
    RoomEventJobInjector.setRoomApi(job, roomRepositoryProvider.get());
    RoomEventJobInjector.setEventRepository(job, session.get());
    RoomEventJobInjector.setJobQueue(job, jobCreatorProvider.get());
    return job;
  }

  private CompetitionEventJob injectCompetitionEventJob(CompetitionEventJob job) {
    CompetitionEventJobInjector.setUserApi(job, userApiProvider.get());
    CompetitionEventJobInjector.setRoomApi(job, roomRepositoryProvider.get());
    CompetitionEventJobInjector.setCompetitionApi(job, competitionApiProvider.get());
    CompetitionEventJobInjector.setEventRepository(job, session.get());
    return job;
  }

  private MatchEventJob injectMatchEventJob(MatchEventJob job) {
    MatchEventJobInjector.setUserApi(job, userApiProvider.get());
    MatchEventJobInjector.setMatchApi(job, matchApiProvider.get());
    MatchEventJobInjector.setEventRepository(job, session.get());
    return job;
  }

  private UserEventJob injectUserEventJob(UserEventJob job) {
    UserEventJobInjector.setUserApi(job, userApiProvider.get());
    UserEventJobInjector.setEventRepository(job, session.get());
    return job;
  }

  private UpdateMeForThirdPartyJob injectUpdateMeForThirdPartyJob(UpdateMeForThirdPartyJob job) {
    UpdateMeForThirdPartyJobInjector.setUserApi(job, userApiProvider.get());
    UpdateMeForThirdPartyJobInjector.setEventRepository(job, session.get());
    UpdateMeForThirdPartyJobInjector.setAnalyticsManager(
        job, analyticsManagerProvider.get());
    return job;
  }

  /**
   * Receives room, message and match repositories together with the session, each as the same
   * instance the rest of the graph uses.
   */
  private CleanResourcesAfterUpdateRoomsJob injectCleanResourcesAfterUpdateRoomsJob(
      CleanResourcesAfterUpdateRoomsJob job) {
    CleanResourcesAfterUpdateRoomsJobInjector.setRoomApi(
        job, roomRepositoryProvider.get());
    CleanResourcesAfterUpdateRoomsJobInjector.setMessageApi(
        job, messageApiProvider.get());
    CleanResourcesAfterUpdateRoomsJobInjector.setMatchApi(job, matchApiProvider.get());
    CleanResourcesAfterUpdateRoomsJobInjector.setEventRepository(job, session.get());
    return job;
  }

  private ImageViewerActivity injectImageViewerActivity(ImageViewerActivity activity) {
    ImageViewerActivityMembersInjector.injectAnalytics(
        activity, analyticsManagerProvider.get());
    return activity;
  }

  /**
   * The context comes from ContextFactory.create(module) on every call rather than from a memoized
   * provider, which is why the module field is kept. Analytics is deferred through
   * DoubleCheck.lazy, so injecting a handler never builds the analytics chain.
   */
  private NotificationOpenedHandler injectNotificationOpenedHandler(
      NotificationOpenedHandler handler) {
    OneSignalNotificationServiceInjector.setContext(
        handler, ContextFactory.create(module));
    OneSignalNotificationServiceInjector.setAnalyticsManagerLazy(
        handler, DoubleCheck.lazy(analyticsManagerProvider));
    return handler;
  }

  /**
   * Mirrors the opened-handler helper: a context from ContextFactory.create(module) on each call,
   * and analytics deferred behind a Lazy.
   */
  private NotificationReceivedHandler injectNotificationReceivedHandler(
      NotificationReceivedHandler handler) {
    OneSignalNotificationReceiverInjector.setContext(
        handler, ContextFactory.create(module));
    OneSignalNotificationReceiverInjector.setAnalyticsManagerLazy(
        handler, DoubleCheck.lazy(analyticsManagerProvider));
    return handler;
  }

  /**
   * The leave job gets only the raw DraralinApi, with no repository.
   */
  private LeaveRoomJob injectLeaveRoomJob(LeaveRoomJob job) {
    LeaveRoomJobInjector.setMainApi(job, draralinApiProvider.get());
    return job;
  }

  /**
   * Collects the single required AppModule; the private constructor means builder() is the only
   * way to get one.
   */
  public static final class Builder {
    private AppModule module;

    private Builder() {}

    /**
     * Every call creates a new component with its own set of DoubleCheck providers, so services
     * are not shared between components from repeated build() calls.
     */
    public AppComponent build() {
      // The message names AppModule's canonical class name, which makes a forgotten appModule call
      // easy to identify.
      if (module == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    /**
     * Calling this again replaces the stored module; only the module present at build() time is
     * used.
     */
    public Builder appModule(AppModule module) {
      // Preconditions.checkNotNull throws NullPointerException on null, so a null module fails
      // here instead of reaching build().
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }
}
