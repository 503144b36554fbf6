/*
 * Drives the story screen. Construction injects the match DAO, preferences and analytics.
 * loadStories queries the current user's matches, passes them and the requested story id to the
 * view, then refreshes the view on every change to the results. detachView drops that listener.
 * onRoomCreated turns a new room into a Snackbar naming the partner.
 */
package com.draralin.ui.match.story

import android.content.Context
import android.content.Intent
import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.room.Room
import com.draralin.api.match.MatchDao
import com.draralin.model.PreferenceStore
import com.draralin.mvp.BasePresenter
import io.realm.RealmResults
import javax.inject.Inject

class StoryPresenter(context: Context) : BasePresenter<StoryView>(context) {

    @Inject
    lateinit var matchManager: MatchDao

    @Inject
    lateinit var sharedPreference: PreferenceStore

    @Inject
    lateinit var analyticsManager: AnalyticsManager

    /**
     * Read from preferences once, on first use, then cached for the presenter's life.
     */
    private val meId: String by lazy {
        sharedPreference.getString("user_id")
    }

    /** The stories' listener must not reach a detached view (the main thread's Realm outlives this screen). */
    private var stories: RealmResults<MatchRecord>? = null

    init {
        // injection
        DraralinApplication.appComponent.inject(this)

    }

    fun loadStories(intent: Intent){

        // id of the story the user opened
        val currentStoryId = intent.extras.getString("current_story_id")
        val stories: RealmResults<MatchRecord> = matchManager.queryMatches(realm, meId)

        // The view builds its adapter before the listener exists, so a refresh never finds the
        // adapter missing.
        view.showStories(stories, currentStoryId)
        stories.addChangeListener { _ ->
            view.refreshStories()
        }
        // Kept so that detachView can remove the listener.
        this.stories = stories
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        stories?.removeAllChangeListeners()
    }

    fun onRoomCreated(it: Room) {
        // Shows nothing when the room has no partner member for this user or that member has no
        // user.
        val partner = it.findPartnerMember(meId)?.user ?: return
        view.showRoomSnackBar(String.format(context.getString(R.string.room_created_snack_bar)
                , partner.name) , it.id)
    }
}
