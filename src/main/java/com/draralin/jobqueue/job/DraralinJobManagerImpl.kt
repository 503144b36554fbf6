/*
 * Turns incoming server update events and user actions into background jobs and builds the job
 * queue they run on. The companion's createJobManager configures the JobManager, picks a system
 * scheduler by API level or Play Services availability, and stores the result in a static field
 * that both scheduler services read back, so it must run before either service asks for it.
 * Instance methods each enqueue one job per call through a lazily resolved JobManager.
 * Read-message updates are the exception: they pass through a static emitter into a buffered
 * stream that keeps only the newest job per room, and that emitter is bound when an instance is
 * constructed.
 */
package com.draralin.jobqueue.job

import android.content.Context
import android.os.Build
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration
import com.birbit.android.jobqueue.log.CustomLogger
import com.birbit.android.jobqueue.persistentQueue.sqlite.SqliteJobQueue
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService
import com.birbit.android.jobqueue.scheduling.JobSchedulers
import com.google.android.gms.common.ConnectionResult
import com.draralin.api.exception.DraralinRestfulException
import com.draralin.api.exception.isNetworkException
import com.draralin.api.json.competition.event.CompetitionUpdate
import com.draralin.api.json.match.event.MatchUpdate
import com.draralin.api.json.message.event.MessageUpdate
import com.draralin.api.json.room.event.RoomUpdate
import com.draralin.api.json.user.api.UpdateUser
import com.draralin.api.json.user.api.UserMe
import com.draralin.api.json.user.event.UserUpdate
import dagger.Lazy
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

class DraralinJobManagerImpl(private val lzdefaultJobMgr: Lazy<JobManager>) : UpdateHandler {

    companion object {

        /**
         * Static so that the scheduler service subclasses, which the system creates, reach the
         * same JobManager; only createJobManager assigns it.
         */
        lateinit var defaultJobMgr: JobManager

        /**
         * This is assigned only once the observable in init is subscribed, so updateReadMessageTime
         * must not run before an instance exists.
         */
        lateinit var readMessageJobEmitter: ObservableEmitter<UpdateReadMessageTimeJob>

        /**
         * Runs between 1 and 5 consumer threads with a load factor of 3 and a 120 second consumer
         * keep-alive. Jobs are persisted with Java serialization, which is why job classes mark
         * their injected fields transient.
         */
        fun createJobManager(context: Context): JobManager {
            val logger = JobQueueLogger()
            val builder = Configuration.Builder(context)
                    .customLogger(logger)
                    .minConsumerCount(1)
                    .maxConsumerCount(5)
                    .loadFactor(3)
                    .consumerKeepAlive(120)
                    .jobSerializer(SqliteJobQueue.JavaSerializer())
            // API 21 and above uses the framework JobScheduler; older devices use the GCM
            // scheduler only when Play Services reports SUCCESS, and otherwise no scheduler is
            // configured. Both scheduler calls pass true to enable batching.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.scheduler(JobSchedulers.createFrameworkScheduler(context, DefaultFrameworkJobSchedulerService::class.java), true)
            } else if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                builder.scheduler(JobSchedulers.createGcmScheduler(context, DefaultGcmJobSchedulerService::class.java), true)
            }

            // Calling this a second time replaces the instance that the scheduler services return.
            defaultJobMgr = JobManager(builder.build())
            return defaultJobMgr
        }

        class DefaultFrameworkJobSchedulerService : FrameworkJobSchedulerService() {
            override fun getJobManager(): JobManager {
                return defaultJobMgr
            }
        }

        class DefaultGcmJobSchedulerService : GcmJobSchedulerService() {
            override fun getJobManager(): JobManager {
                return defaultJobMgr
            }
        }

        /**
         * Debug and verbose messages are dropped and isDebugEnabled reports false, so only errors
         * reach Timber.
         */
        class JobQueueLogger : CustomLogger {

            override fun isDebugEnabled(): Boolean {
                return false
            }

            override fun d(text: String, vararg args: Any) {
            }

            override fun e(text: String, vararg args: Any) {
                Timber.e(text, *args)
            }

            override fun v(text: String, vararg args: Any) {
            }

            // Network failures and client errors are expected and not logged
            override fun e(t: Throwable, text: String, vararg args: Any) {
                // A DraralinRestfulException that is not a client error is still logged.
                if (!t.isNetworkException() && (t !is DraralinRestfulException || !t.isClientError)) {
                    Timber.e(t, text, *args)
                }
            }
        }

    }

    /**
     * Each access calls Lazy.get(), so the JobManager is not built until the first job is added;
     * Dagger's Lazy returns the same instance after that.
     */
    private val resolveJobManager: JobManager
        get() = lzdefaultJobMgr.get()

    /**
     * Observable.create runs its callback at subscribe time, so readMessageJobEmitter is bound
     * before the constructor returns. A second instance overwrites the emitter, and the first
     * stream then receives no more jobs.
     */
    init {
        // Within each buffer window only the latest read-message job per room is queued
        Observable.create(ObservableOnSubscribe<UpdateReadMessageTimeJob> { readMessageJobEmitter = it })
                .buffer(300, TimeUnit.MILLISECONDS, 100)
                .subscribe(Consumer<List<UpdateReadMessageTimeJob>> {
                    // A buffer is emitted after 300 ms or 100 jobs, whichever comes first.
                    // Example: room A receives jobs with times 5, 9 and 7 in one window, and only
                    // the job with time 9 is queued. An empty buffer yields no groups and adds
                    // nothing.
                    it.groupBy { it.roomId }
                            .onEach { (mid, msgs) ->
                                Timber.d("Read message jobs - room:%s size:%s", mid, msgs.size)
                            }
                            .map {
                                // first() cannot fail because groupBy only creates non-empty
                                // groups. sortedByDescending is stable, so among jobs with equal
                                // times the one emitted first wins.
                                it.value
                                        .sortedByDescending { it.time }
                                        .first()
                            }
                            .onEach {
                                Timber.d("read message job - room:%s - message:%s - time:%s", it.roomId, it.messageId, it.time)
                            }.forEach {
                                resolveJobManager.addJobInBackground(it)
                            }
                }, Consumer<Throwable> { text ->
                    text.also {
                        // After an error the RxJava stream terminates, so later read-message jobs
                        // are silently not queued.
                        Timber.e(it)
                    }
                })
    }

    override fun handleMessageUpdate(messageUpdate: MessageUpdate) {
        Timber.d("Message event added to job from room:%s", messageUpdate.id)
        resolveJobManager.addJobInBackground(MessageEventJob(messageUpdate))
    }

    override fun updateReadMessageTime(roomId: String, messageId: String, time: Long) {
        // The job is added up to 300 ms later, and it may be replaced by a newer job for the same
        // room in the same window.
        readMessageJobEmitter.onNext(UpdateReadMessageTimeJob(roomId, messageId, time))
    }

    override fun handleRoomUpdates(roomUpdates: Collection<RoomUpdate>) {
        Timber.d("Room events added to job:%d", roomUpdates.size)
        // The whole collection becomes one job; an empty collection is still enqueued.
        resolveJobManager.addJobInBackground(RoomEventJob(roomUpdates))
    }

    override fun handleCompetitionUpdates(competitionUpdates: Collection<CompetitionUpdate>) {
        Timber.d("Competition events added to job:%d", competitionUpdates.size)
        resolveJobManager.addJobInBackground(CompetitionEventJob(competitionUpdates))
    }

    override fun handleMatchUpdates(matchUpdates: Collection<MatchUpdate>) {
        Timber.d("Match events added to job:%d", matchUpdates.size)
        resolveJobManager.addJobInBackground(MatchEventJob(matchUpdates))
    }

    override fun handleUserUpdates(userUpdates: Collection<UserUpdate>) {
        resolveJobManager.addJobInBackground(UserEventJob(userUpdates))
    }

    override fun handleUserUpdateFiles(uid: String, image: File?, audio: File?, user: UpdateUser) {
        resolveJobManager.addJobInBackground(UpdateUserProfileJob(uid, image, audio, user))
    }

    override fun handleUserMe(me: UserMe) {
        resolveJobManager.addJobInBackground(UpdateMeForThirdPartyJob(me))
    }

    override fun cleanResourcesAfterUpdateRooms(roomIds: Set<String>) {
        resolveJobManager.addJobInBackground(CleanResourcesAfterUpdateRoomsJob(roomIds))
    }

    override fun updateReadMatchTime(matchId: String) {
        resolveJobManager.addJobInBackground(UpdateReadMatchTimeJob(matchId))
    }

    override fun updateReadCompetitionTime(competitionId: String) {
        resolveJobManager.addJobInBackground(UpdateReadCompetitionTimeJob(competitionId))
    }

    /**
     * abuse and abuseComment are passed through as given, including null.
     */
    override fun leaveRoom(roomId: String, abuse: Boolean?, abuseComment: String?) {
        resolveJobManager.addJobInBackground(LeaveRoomJob(roomId, abuse, abuseComment))
    }

}
