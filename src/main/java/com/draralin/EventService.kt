/*
 * Runs a started Android service that, once created, injects its dependencies, starts the task
 * worker and subscribes to five update streams: room, message, match, competition and user. Each
 * stream resumes from a last-event time kept in the preference store under its own key. Each
 * stream's items go to a matching handler on the lazily obtained UpdateHandler, and its errors are
 * logged. onCreate must inject before any field or the cached user id is read. onDestroy stops the
 * worker and asks each source to stop its updates.
 */
package com.draralin

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.firebase.perf.FirebasePerformance
import com.draralin.api.competition.CompetitionApi
import com.draralin.api.match.MatchDao
import com.draralin.api.message.MessageDao
import com.draralin.api.room.RoomRepository
import com.draralin.api.task.TaskWorker
import com.draralin.api.user.UserRepository
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.PreferenceStore
import dagger.Lazy
import io.reactivex.functions.Action
import timber.log.Timber
import javax.inject.Inject

class EventService : Service() {
    @Inject
    internal lateinit var sharedPreference: PreferenceStore

    @Inject
    internal lateinit var matchManager: MatchDao

    @Inject
    internal lateinit var messageManager: MessageDao

    @Inject
    internal lateinit var competitionManager: CompetitionApi

    @Inject
    internal lateinit var lzJobManager: Lazy<UpdateHandler>

    @Inject
    internal lateinit var taskManager: TaskWorker

    @Inject
    internal lateinit var roomManager: RoomRepository

    @Inject
    internal lateinit var userManager: UserRepository

    /**
     * Read once on first access and cached for the service's lifetime, so a later change to
     * "user_id" is not seen. First access must come after injection, since it reads
     * sharedPreference.
     */
    private val meId by lazy { sharedPreference.getString("user_id") }

    /**
     * Dagger's Lazy builds the UpdateHandler on the first get() and returns that same instance
     * afterwards. Here the first get() happens in the first handle call in onCreate.
     */
    private val jobManager: UpdateHandler get() = lzJobManager.get()

    override fun onCreate() {
        // The trace spans injection, the worker start and all five subscriptions.
        val trace = FirebasePerformance.startTrace("Event Service create")
        Timber.d("Event service create")
        super.onCreate()
        // Must run before anything below, because every @Inject field is lateinit and throws if
        // read before this.
        DraralinApplication.appComponent.inject(this)

        taskManager.start()

        // The streams subscribe in the order room, message, match, competition, user. The first of
        // these calls reads meId and so fixes the cached id.
        handleRoomEvents()
        handleMessageEvents()
        handleMatchEvents()
        handleCompetitionEvents()
        handleUserEvents()

        trace.stop()
    }

    override fun onDestroy() {
        Timber.d("Event service destroy")
        super.onDestroy()
        taskManager.stop()
        // Cleanup runs against the cached user id before stopUserUpdates, which comes last.
        roomManager.stopRoomUpdates(meId)
        messageManager.stopMessageUpdates(meId)
        matchManager.stopMatchUpdates(meId)
        competitionManager.stopCompetitionUpdates(meId)
        userManager.stopUserUpdates()
    }

    /**
     * Only logs when the user stream's subscription is disposed. The four other listeners do the
     * same for their own streams.
     */
    object UserEventListener : Action {
        override fun run() {
            Timber.d("User event listener dispose")
        }
    }

    /**
     * For example, a stored time of 1500 reaches observeUserUpdates as 1500.0. The bound reference
     * to handleUserUpdates evaluates jobManager once, at subscribe time.
     */
    private fun handleUserEvents() {
        val lastEventTime = sharedPreference.getLong("user_last_event_time")
        // The stored time is a Long, widened here to the Double this call takes, as for every
        // stream.
        userManager.observeUserUpdates(meId, lastEventTime.toDouble())
                .doOnDispose(UserEventListener)
                .subscribe(this.jobManager::handleUserUpdates, Timber::e)
    }

    object MessageEventListener : Action {
        override fun run() {
            Timber.d("Message event listener dispose")
        }
    }

    private fun handleMessageEvents() {
        val lastEventTime = sharedPreference.getLong("message_last_event_time")
        messageManager.fetchMessageUpdates(meId, lastEventTime.toDouble())
                .doOnDispose(MessageEventListener)
                .subscribe(this.jobManager::handleMessageUpdate, Timber::e)
    }

    object RoomEventListener : Action {
        override fun run() {
            Timber.d("Room event listener dispose")
        }
    }

    private fun handleRoomEvents() {
        val lastEventTime = sharedPreference.getLong("room_last_event_time")
        roomManager.observeRoomUpdates(meId, lastEventTime.toDouble())
                .doOnDispose(RoomEventListener)
                .subscribe(this.jobManager::handleRoomUpdates, Timber::e)
    }

    object CompetitionEventListener : Action {
        override fun run() {
            Timber.d("Competition event listener dispose")
        }
    }

    private fun handleCompetitionEvents() {
        val lastEventTime = sharedPreference.getLong("competition_last_event_time")
        competitionManager.getCompetitionUpdates(meId, lastEventTime.toDouble())
                .doOnDispose(CompetitionEventListener)
                .subscribe(this.jobManager::handleCompetitionUpdates, Timber::e)
    }

    object MatchEventListener : Action {
        override fun run() {
            Timber.d("Match event listener dispose")
        }
    }

    private fun handleMatchEvents() {
        val lastEventTime = sharedPreference.getLong("match_last_event_time")
        matchManager.fetchMatchUpdates(meId, lastEventTime.toDouble())
                .doOnDispose(MatchEventListener)
                .subscribe(this.jobManager::handleMatchUpdates, Timber::e)
    }

    /**
     * Returning null means clients cannot bind, so the service runs only when started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Only logs its arguments. START_STICKY asks the system to recreate the service after it is
     * killed, and the intent may then be null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("Event service start command:%s - %d - %d", intent, flags, startId)
        return Service.START_STICKY
    }

    /**
     * Apart from the default behavior, this only logs; nothing here stops the service or its
     * streams.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Timber.d("Event service on task removed:%s", rootIntent)
    }


}
