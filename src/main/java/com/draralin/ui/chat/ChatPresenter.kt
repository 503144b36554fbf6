/*
 * Presents the user's rooms to a ChatView and decides when to suggest rating the app. Dependencies
 * are injected on construction, and the user id is then read from preferences. loadRooms hands two
 * live Realm queries to the view and keeps them so their listeners can be removed in detachView.
 * suggestRating relies on the RatingManager built in attachView, so it must run after the view is
 * attached.
 */
package com.draralin.ui.chat

import android.content.Context
import timber.log.Timber
import com.google.firebase.database.FirebaseDatabase
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.db.room.Room
import com.draralin.api.message.MessageDao
import com.draralin.api.room.RoomRepository
import com.draralin.model.PreferenceStore
import com.draralin.mvp.BasePresenter
import com.draralin.ui.rating.RatingManager
import io.realm.RealmChangeListener
import io.realm.RealmResults
import javax.inject.Inject

class ChatPresenter(context: Context) : BasePresenter<ChatView>(context) {

    private val userId: String

    @Inject
    lateinit var sharedPreference: PreferenceStore

    @Inject
    lateinit var roomManager: RoomRepository

    @Inject
    lateinit var messageManager: MessageDao

    @Inject
    lateinit var analyticsManager: AnalyticsManager

    private lateinit var ratingDialogSuggester: RatingManager

    /** The room lists whose listeners call the view; dropped when it detaches (the main thread's Realm outlives it). */
    private val rooms = mutableListOf<RealmResults<Room>>()

    /**
     * Injection must come first: sharedPreference is lateinit and is read on the next line.
     */
    init {
        DraralinApplication.appComponent.inject(this)
        userId = sharedPreference.getUserId()
    }

    override fun attachView(view: ChatView) {
        Timber.d("Chat presenter attach view")
        super.attachView(view)

        val firebaseDatabase = FirebaseDatabase.getInstance()
        // A new RatingManager is built on every attach, and suggestRating fails on the lateinit
        // field if it runs before this.
        ratingDialogSuggester = RatingManager(context, sharedPreference, firebaseDatabase, analyticsManager)
    }

    fun loadRooms() {
        // Each query is passed to the view, then gets a listener that asks the view to refresh,
        // and is stored for removal on detach.
        roomManager.findAllRooms(realm).run {
            view.setUpNewList(this, userId)
            addChangeListener(RealmChangeListener { this@ChatPresenter.view.refreshNewList() })
            rooms += this
        }

        roomManager.findAllJoinedRooms(realm).run {
            view.setUpChatmateList(this, userId)
            addChangeListener(RealmChangeListener { this@ChatPresenter.view.refreshChatmateList() })
            rooms += this
        }
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        // Removing the listeners stops Realm updates from calling a detached view; clearing the
        // list keeps a later loadRooms from removing them twice.
        rooms.forEach { it.removeAllChangeListeners() }
        rooms.clear()
    }

    fun suggestRating() {
        val suggester = this.ratingDialogSuggester
        // Returning early skips both count queries when no prompt is due.
        if (!suggester.shouldShow()) return

        val sentMessages = messageManager.countMessages(userId, realm)
        val joinedRooms = roomManager.countRooms(realm)

        suggester.checkAndShow(sentMessages, joinedRooms)
    }
}
