/*
 * Drives a story detail screen: it loads a match and its competitions from Realm, shows the
 * story's date, status, reply count and audio length, and plays either the story audio or a
 * selected reply's audio through one shared injected AudioPlayer. Which track is playing is
 * decided by the player's current uri, so toggling and switching between story and reply share one
 * pattern of pause, resume or restart. The fields content, competition and playingCompetitionView
 * carry state between calls, so loadFromArguments must run before updatePlaybackState can act.
 * Accepting a competition calls the API, then watches Realm until a room with that competition id
 * appears, and detachView removes the Realm listeners.
 */
package com.draralin.ui.match.story.detail

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import com.draralin.R
import com.draralin.R.id as ViewIds
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.competition.CompetitionApi
import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.room.Room
import com.draralin.api.exception.DraralinRestfulException
import com.draralin.api.json.competition.api.accept.AcceptResponse
import com.draralin.api.json.content.AudioContent
import com.draralin.api.json.content.AudioContentVisitor
import com.draralin.api.json.content.ContentFactory
import com.draralin.api.json.content.ContentMeta
import com.draralin.api.match.MatchDao
import com.draralin.api.room.RoomRepository
import com.draralin.model.PreferenceStore
import com.draralin.model.player.AudioPlayer
import com.draralin.mvp.BasePresenter
import com.draralin.ui.compose.compose
import com.draralin.ui.widgets.BackgroundPlayerProgressBar
import com.draralin.util.DurationFormatter
import timber.log.Timber
import io.reactivex.functions.Consumer
import io.realm.RealmResults
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmChangeListener
import java.util.Date
import javax.inject.Inject

/**
 * Implements AudioPlayer.ErrorListener so the presenter itself is passed to every play call and
 * onError can reset the screen after any failed playback.
 */
class StoryDetailPresenter(context: Context) : BasePresenter<StoryDetailView>(context), AudioPlayer.ErrorListener {

    @Inject
    lateinit var dataManager: PreferenceStore

    @Inject
    lateinit var matchManager: MatchDao

    @Inject
    lateinit var competitionManager: CompetitionApi

    @Inject
    lateinit var roomManager: RoomRepository

    @Inject
    lateinit var analyticsTracker: AnalyticsManager

    @Inject
    lateinit var audioPlayer: AudioPlayer

    private var matchRecord: MatchRecord? = null

    /**
     * Story content decoded in loadFromArguments; it stays null when no match is found or the
     * factory returns null, and then updatePlaybackState and resetPlayingView's text update do
     * nothing.
     */
    private var content: ContentMeta? = null

    /**
     * Row holder of the reply being played, bound from the adapter; progress ticks update it only
     * while it is non-null.
     */
    private var playingCompetitionView: StoryReplyAdapter.ReplyViewHolder? = null

    /**
     * Reply currently selected for playback; selectCompetition reads the old value before
     * replacing it, and stopCurrentPlayback clears it.
     */
    private var competition: CompetitionRecord? = null

    /**
     * Kept so a later accept or detachView can remove this query's listeners.
     */
    private var roomResults: RealmResults<Room>? = null

    private var competitionList: RealmResults<CompetitionRecord>? = null

    init {
        // Injection runs in init so every lateinit field is set before any other method can be
        // called.
        DraralinApplication.appComponent.inject(this)
    }

    override fun onActiveChanged(active: Boolean) {
        super.onActiveChanged(active)
        // Releases the player on every change, whether the screen becomes active or inactive.
        audioPlayer.release()
    }

    fun loadFromArguments(arguments: Bundle) {
        val matchId = arguments.getString("arg_match_id");
        val realm = realm;
        matchRecord = matchManager.getMatch(realm, matchId)
        val view = view;
        matchRecord?.let {
            view.setDateAndStatus(Date(it.createdAt), it.status)
            view.setProgress(0f)
            // The visitor callback fires only for audio content, so the length text is set only
            // for audio stories.
            content = ContentFactory.getContent(it.subtype, it.content)
            content?.acceptVisitor(object : AudioContentVisitor {
                override fun processAudioContent(audioContent: AudioContent) {
                    view.setProgressText(DurationFormatter.format(audioContent.audioLength))
                }
            });
            // Shows the number of competitors next to the match's quota.
            view.showReplyCount(it.competitors.size, it.competitionQuota)
        }

        val competitionList = competitionManager.queryCompetitions(realm, matchId)
        view.setCompetitions(competitionList)
        // Any change to the competitions result set triggers a full refreshReplies rather than
        // per-item updates.
        competitionList.addChangeListener(RealmChangeListener<RealmResults<CompetitionRecord>> {
            this@StoryDetailPresenter.view.refreshReplies()
        })
        this.competitionList = competitionList

    }

    fun updatePlaybackState() {
        content?.acceptVisitor(object : AudioContentVisitor {
            override fun processAudioContent(audioContent: AudioContent) {
                val playerUri = audioPlayer.uri
                // Tracks are matched by last path segment only, so ".../a/x.m4a" and ".../b/x.m4a"
                // count as the same track; a null player uri never matches and starts the story.
                if (playerUri?.lastPathSegment != Uri.parse(audioContent.audioUrl).lastPathSegment) {
                    stopCurrentPlayback()
                    playAudio(audioContent)
                } else if (audioPlayer.isPaused) {
                    view.setPlaying(true)
                    audioPlayer.resume()
                } else if (audioPlayer.isPlaying) {
                    view.setPlaying(false)
                    audioPlayer.pause()
                } else {
                    view.setPlaying(true)
                    audioPlayer.play(Uri.parse(audioContent.audioUrl), this@StoryDetailPresenter)
                }
            }
        })
    }

    /**
     * Resets reply-side state only; the player itself is stopped by playAudio when it starts the
     * story.
     */
    private fun stopCurrentPlayback() {
        val view = view
        view.clearReplies()
        competition = null
        playingCompetitionView = null
    }

    private fun playAudio(content: AudioContent) {
        // The listener is replaced before playing so ticks from a previous reply stop reaching its
        // row; progress is a fraction, so 0.25 of a 40-unit clip shows the formatted value of 10.
        audioPlayer.setProgressListener(object : AudioPlayer.ProgressListener {
            override fun onProgress(progress: Float) {
                view.setProgress(progress)
                view.setProgressText(DurationFormatter.format(content.audioLength * progress))
            }

            override fun onCompletion() {
                view.setPlaying(false)
                view.setProgress(1f)
                view.setProgressText(DurationFormatter.format(content.audioLength))
            }
        })
        view.setPlaying(true)
        if (audioPlayer.isPlaying) {
            audioPlayer.stop()
        }
        audioPlayer.play(Uri.parse(content.audioUrl), this@StoryDetailPresenter)
    }

    fun selectCompetition(competition: CompetitionRecord) {
        // Must run before the field below is overwritten, because it compares against the
        // previously selected reply.
        hidePreviousCompetition(competition)

        this.competition = competition

        // Replies are decoded from type, while the story uses subtype.
        val content = ContentFactory.getContent(competition.type, competition.content)

        content?.acceptVisitor(object : AudioContentVisitor {
            override fun processAudioContent(audioContent: AudioContent) {
                val playerUri = audioPlayer.uri
                if (playerUri?.lastPathSegment != Uri.parse(audioContent.audioUrl).lastPathSegment) {
                    // Switching to a reply returns the story header controls to their idle state
                    // before the new audio starts.
                    resetPlayingView()
                    playCompetitionAudio(competition, audioContent)
                } else if (audioPlayer.isPaused) {
                    audioPlayer.resume()
                } else if (audioPlayer.isPlaying) {
                    audioPlayer.pause()
                } else {
                    audioPlayer.play(Uri.parse(audioContent.audioUrl), this@StoryDetailPresenter)
                }
            }
        })
    }

    private fun hidePreviousCompetition(competition: CompetitionRecord) {
        this.competition?.let {
            if (it != competition) {
                // Puts the previously selected reply back into the list; reselecting the same
                // reply adds nothing.
                view.addReply(it)
            }
        };

    }

    private fun playCompetitionAudio(competition: CompetitionRecord, content: AudioContent) {
        val playBackListener = object : AudioPlayer.ProgressListener {
            override fun onProgress(progress: Float) {
                // Play state is refreshed on every tick, so the row follows pauses made elsewhere.
                playingCompetitionView?.setPlaying(audioPlayer.isPlaying)
                playingCompetitionView?.itemView?.let {
                    it.findViewById<TextView>(ViewIds.progressText)?.text = DurationFormatter.format(content.audioLength * progress);
                    it.findViewById<BackgroundPlayerProgressBar>(ViewIds.backgroundPlayerProgressBar).setProgress(progress)
                }
            }

            override fun onCompletion() {
                view.clearReplies()
                // A reply never marked as read by this user is removed once its audio finishes.
                if (competition.readByMeAt == null) {
                    competitionManager.removeCompetition(competition.competitionId)
                }
            }
        }

        audioPlayer.setProgressListener(playBackListener)
        if (audioPlayer.isPlaying) {
            audioPlayer.stop()
        }
        audioPlayer.play(Uri.parse(content.audioUrl), this@StoryDetailPresenter)
    }

    private fun resetPlayingView() {
        val view = view
        content?.acceptVisitor(object : AudioContentVisitor {
            override fun processAudioContent(audioContent: AudioContent) {
                view.setProgressText(DurationFormatter.format(audioContent.audioLength))
            }
        })
        view.setProgress(0f)
        view.setPlaying(false)
    }

    fun acceptCompetition(competition: CompetitionRecord) {
        val view = view
        // These error codes are passed as a set to compose and matched again in the error consumer
        // below; any other code gets no message here.
        val notAllowedToAccept = context.resources.getInteger(R.integer.API_ERR_MATCH_STATUS_NOT_ALLOWED_TO_ACCEPT)
        val reachTheQuota = context.resources.getInteger(R.integer.API_ERR_ACCEPT_COUNT_REACH_THE_QUOTA)
        val alreadyFriends = context.resources.getInteger(R.integer.API_ERR_ALREADY_FRIENDS)
        competitionManager.acceptCompetition(competition.competitionId)
                .compose(context, false, false, setOf(notAllowedToAccept, reachTheQuota, alreadyFriends))
                .subscribe(Consumer<AcceptResponse> { acceptResponse -> competitionManager.saveAcceptance(acceptResponse.accept) },
                        Consumer<Throwable> { ex ->
                            if (ex is DraralinRestfulException) {
                                when (ex.errorCode) {
                                    notAllowedToAccept -> {
                                        this@StoryDetailPresenter.view.showMessage(context.getString(R.string.API_ERR_MATCH_STATUS_NOT_ALLOWED_TO_ACCEPT))
                                    }
                                    reachTheQuota -> {
                                        this@StoryDetailPresenter.view.showMessage(context.getString(R.string.API_ERR_ACCEPT_COUNT_REACH_THE_QUOTA))
                                    }
                                    alreadyFriends -> {
                                        this@StoryDetailPresenter.view.showMessage(context.getString(R.string.API_ERR_ALREADY_FRIENDS))
                                    }
                                }
                            }
                        })
        // Drops the watcher from an earlier accept, so only the latest accepted competition is
        // watched for a room.
        roomResults?.removeAllChangeListeners()
        val roomResults = roomManager.findRoomsById(realm, competition.competitionId)
        val listener = OrderedRealmCollectionChangeListener<RealmResults<Room>> { results, changeSet ->
            Timber.d("listenRoomCreate:%s - result:%s", competition.competitionId, results)
            // The first non-empty result unregisters the listener, so notifyRoomCreated fires
            // once, with the first room.
            if (results.isNotEmpty()) {
                roomResults.removeAllChangeListeners()
                this@StoryDetailPresenter.view.notifyRoomCreated(results[0])
            }
        }
        roomResults.addChangeListener(listener)
        this.roomResults = roomResults
    }

    fun openRoom(competition: CompetitionRecord) {
        // Uses the same competition id key that the accept watcher queries; when no room exists
        // yet, nothing happens.
        val room = roomManager.findRoom(realm, competition.competitionId)
        room?.let {
            view.openRoom(it.id)
        }
    }

    fun bindPlayingView(playingCompetitionView: StoryReplyAdapter.ReplyViewHolder) {
        // Stored even when no reply is selected, so the next playCompetitionAudio ticks can reach
        // it.
        this.playingCompetitionView = playingCompetitionView
        this.competition?.let {
            playingCompetitionView.setPlaying(audioPlayer.isPlaying)
            val content = ContentFactory.getContent(it.type, it.content)
            content?.acceptVisitor(object : AudioContentVisitor {
                override fun processAudioContent(audioContent: AudioContent) {
                    val itemView = playingCompetitionView.itemView
                    val progressTextView = itemView.findViewById<TextView>(ViewIds.progressText)

                    // Shows the player's current position directly, without waiting for the next
                    // progress tick.
                    val position = audioPlayer.position
                    progressTextView.text = DurationFormatter.format(position)
                }
            })
        }
    }

    fun clearPlayingView() {
        // Stops later progress ticks from writing into a row the adapter has recycled.
        playingCompetitionView = null
    }

    /** The main thread's Realm outlives this page: its listeners must not reach a detached view. */
    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        // listOfNotNull skips queries that were never created, for example when no competition was
        // accepted.
        listOfNotNull(competitionList, roomResults).forEach { it.removeAllChangeListeners() }
    }

    override fun onError(error: AudioPlayer.ErrorType) {
        // Restores the header, clears the reply selection, then frees the player before telling
        // the user.
        resetPlayingView()
        stopCurrentPlayback()
        audioPlayer.release()

        // Only a network error gets its own message; every other error type shows the generic
        // error.
        when (error) {
            AudioPlayer.ErrorType.NETWORK_ERROR -> {
                val view = view
                view.showMessage(context.getString(R.string.network_not_available))
            }
            else -> {
                val view = view
                view.showGenericError()
            }
        }
    }
}
