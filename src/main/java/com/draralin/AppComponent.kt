/*
 * Defines the app's single Dagger component, from which Dagger generates DaggerAppComponent;
 * DraralinApplication builds it once from AppModule and keeps it in its companion. Objects that
 * Dagger does not construct pass themselves to one of the inject overloads to have their @Inject
 * members filled from AppModule's bindings. These include queued jobs, notification handlers,
 * activities, presenters and a dialog.
 */
package com.draralin

import com.draralin.analytics.AnalyticsManagerImpl
import com.draralin.jobqueue.job.CleanResourcesAfterUpdateRoomsJob
import com.draralin.jobqueue.job.CompetitionEventJob
import com.draralin.jobqueue.job.LeaveRoomJob
import com.draralin.jobqueue.job.MatchEventJob
import com.draralin.jobqueue.job.MessageEventJob
import com.draralin.jobqueue.job.RoomEventJob
import com.draralin.jobqueue.job.UpdateMeForThirdPartyJob
import com.draralin.jobqueue.job.UpdateReadCompetitionTimeJob
import com.draralin.jobqueue.job.UpdateReadMatchTimeJob
import com.draralin.jobqueue.job.UpdateReadMessageTimeJob
import com.draralin.jobqueue.job.UpdateUserProfileJob
import com.draralin.jobqueue.job.UserEventJob
import com.draralin.notificaion.onesignal.NotificationOpenedHandler
import com.draralin.notificaion.onesignal.NotificationReceivedHandler
import com.draralin.ui.ImageViewerActivity
import com.draralin.ui.SplashActivity
import com.draralin.ui.audio.AudioRecorderPresenter
import com.draralin.ui.chat.ChatPresenter
import com.draralin.ui.chat.room.RoomPresenter
import com.draralin.ui.main.MainPresenter
import com.draralin.ui.match.MatchFragment
import com.draralin.ui.match.MatchPresenter
import com.draralin.ui.match.reply.ReplyPresenter
import com.draralin.ui.match.story.StoryPresenter
import com.draralin.ui.match.story.create.CreateMatchActivity
import com.draralin.ui.match.story.create.CreateMatchPresenter
import com.draralin.ui.match.story.detail.StoryDetailPresenter
import com.draralin.ui.register.RegisterPresenter
import com.draralin.ui.register.record.IntroAudioActivity
import com.draralin.ui.register.record.IntroAudioPresenter
import com.draralin.ui.user.edit.EditProfilePresenter
import com.draralin.ui.user.intro.UpdateIntroPresenter
import com.draralin.ui.user.profile.MyProfilePresenter
import com.draralin.ui.user.profile.UserProfilePresenter
import com.draralin.ui.widgets.AlertDialogFragment

import dagger.Component

import javax.inject.Singleton

@Singleton
@Component(
    modules = arrayOf(
        AppModule::class
    )
)
interface AppComponent {
    fun inject(eventService:EventService)
    /**
     * The target is a class nested in the companion of AnalyticsManagerImpl, so it is named
     * through that path.
     */
    fun inject(trackJob:AnalyticsManagerImpl.Companion.TrackJob)
    /**
     * Job instances are created outside the graph and get their collaborators through these
     * overloads, which share one name and differ only by parameter type.
     */
    fun inject(job:CleanResourcesAfterUpdateRoomsJob)
    fun inject(job:CompetitionEventJob)
    fun inject(job:LeaveRoomJob)
    fun inject(job:MatchEventJob)
    fun inject(job:MessageEventJob)
    fun inject(job:RoomEventJob)
    fun inject(job:UpdateMeForThirdPartyJob)
    fun inject(job:UpdateReadCompetitionTimeJob)
    fun inject(job:UpdateReadMatchTimeJob)
    fun inject(job:UpdateReadMessageTimeJob)
    fun inject(job:UpdateUserProfileJob)
    fun inject(job:UserEventJob)
    /**
     * Both OneSignal handlers are injected in DraralinApplication.setupOneSignal right after
     * construction, before they are registered with OneSignal.
     */
    fun inject(handler:NotificationOpenedHandler)
    fun inject(handler:NotificationReceivedHandler)
    fun inject(activity:ImageViewerActivity)
    fun inject(activity:SplashActivity)
    fun inject(presenter:AudioRecorderPresenter)
    fun inject(presenter:ChatPresenter)
    fun inject(presenter:RoomPresenter)
    fun inject(presenter:MainPresenter)
    fun inject(fragment:MatchFragment)
    fun inject(presenter:MatchPresenter)
    fun inject(presenter:ReplyPresenter)
    fun inject(presenter:StoryPresenter)
    fun inject(activity:CreateMatchActivity)
    fun inject(presenter:CreateMatchPresenter)
    fun inject(presenter:StoryDetailPresenter)
    fun inject(presenter:RegisterPresenter)
    fun inject(activity:IntroAudioActivity)
    fun inject(presenter:IntroAudioPresenter)
    fun inject(presenter:EditProfilePresenter)
    fun inject(presenter:UpdateIntroPresenter)
    fun inject(presenter:MyProfilePresenter)
    fun inject(presenter:UserProfilePresenter)
    fun inject(dialog: AlertDialogFragment)
}
