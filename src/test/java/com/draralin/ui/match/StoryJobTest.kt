/*
 * Exercises stories end to end between two signed-in users against the local backend, with
 * Robolectric media and a granted microphone permission. The first test creates a story as one
 * user, then rebuilds the device state as the other user: his saved preferences come back and the
 * local store is emptied. The story must then arrive through EventService into his inbox.
 * openOwnStory creates and saves a story through the presenter's match manager without the UI,
 * starts the realtime path, and opens StoryActivity on it. Two tests use it, one for accepting a
 * reply and one for a destroyed viewer.
 */
package com.draralin.ui.match

import android.Manifest
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.EventService
import com.draralin.R
import com.draralin.api.db.UserRecord
import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.room.Room
import com.draralin.api.json.match.AudioContent
import com.draralin.api.json.match.CreateMatch
import com.draralin.api.json.match.Preference
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.json.user.api.RegisterUser
import com.draralin.ui.main.MainActivity
import com.draralin.ui.match.MatchJobSupport.await
import com.draralin.ui.match.MatchJobSupport.idle
import com.draralin.ui.match.MatchJobSupport.recordClip
import com.draralin.ui.match.MatchJobSupport.shows
import com.draralin.ui.match.story.StoryActivity
import com.draralin.ui.match.story.create.CreateMatchActivity
import com.draralin.ui.match.story.create.CreateMatchPresenter
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Stories between two users: one created on the create screen reaches the other's inbox; a reply is accepted from the story viewer. */
@RunWith(AppTestRunner::class)
class StoryJobTest {
    private lateinit var server: BackendServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
        // The recorder needs RECORD_AUDIO; without it recordClip would not reach a recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        MatchJobSupport.setUpMedia()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aStoryRecordedOnTheCreateScreenReachesTheOtherUsersInbox() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Signing in as Bob first stores his session in the default preferences; a copy is taken
        // before the next sign-in overwrites them.
        val bob = AppTestRunner.signIn(RegisterUser("Bob", "Male", "US", "en", 30, "", MatchPreference(listOf("en"), "Female", 40, 18)))
        val bobPrefs = prefs.all.toMap()
        AppTestRunner.signIn()

        val create = Robolectric.buildActivity(CreateMatchActivity::class.java).setup().get()
        // The create screen's hint names the signed-in user.
        assertTrue(create.findViewById<TextView>(R.id.hint).text.contains("Ann"))
        recordClip(create)
        // The create screen finishes once the server has taken the story.
        await("the story sent") { create.isFinishing }
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast())

        // Bob's phone: his preferences, and a store that holds none of Ann's stories
        prefs.edit().clear().apply {
            @Suppress("UNCHECKED_CAST")
            bobPrefs.forEach { (key, value) ->
                when (value) {
                    is String -> putString(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Set<*> -> putStringSet(key, value as Set<String>)
                }
            }
        }.commit()
        // Deleting all local match records leaves Bob's store without the story it must receive;
        // toList snapshots the results so deletion does not change what is being iterated.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { realm.where(MatchRecord::class.java).findAll().toList().forEach { it.deleteFromRealm() } }
            realm.executeTransaction { it.copyToRealmOrUpdate(UserRecord(bob)) }
        }
        // MainActivity is built before the service here, so the inbox is already shown when the
        // story arrives.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildService(EventService::class.java).create()
        val inbox = main.findViewById<RecyclerView>(R.id.matchList)
        await("Ann's story in Bob's inbox") { inbox.adapter?.itemCount == 1 }
        idle()
        // The row labels the author by name and age.
        assertTrue(shows(inbox, "Ann, 25"))
    }

    /** Signed in, my own story as the create screen saves it, with the realtime path running; opened in the viewer. */
    private fun openOwnStory(): Pair<String, ActivityController<StoryActivity>> {
        AppTestRunner.signIn()
        val matches = CreateMatchPresenter(app).matchManager
        // blockingFirst waits for the server to create the story before it is saved locally.
        val story = matches.createMatch(File(app.cacheDir, "story.mp4").apply { writeBytes(byteArrayOf(1, 2)) },
            CreateMatch("Competition", "en", AudioContent(3f, "Audio"), Preference("Male", 40, 18))).blockingFirst()
        matches.saveMatch(story)
        // The service starts after the story is saved, so replies to it can be matched locally.
        Robolectric.buildService(EventService::class.java).create()
        return story.id to Robolectric.buildActivity(StoryActivity::class.java, Intent(app, StoryActivity::class.java)
            .putExtra("current_story_id", story.id)).setup()
    }

    @Test
    fun theOwnerAcceptsAReplyFromTheStoryViewerAndBothHaveTheRoom() {
        val bob = server.registerPartner("Bob", "Male", 30, "en")
        val (storyId, screen) = openOwnStory()
        val viewer = screen.get()
        // The reply is sent on the server; it reaches the viewer only through the realtime path.
        val replyId = bob.reply(storyId)
        val replies = viewer.findViewById<RecyclerView>(R.id.storyReplyList)
        await("Bob's reply in the viewer") { replies.adapter?.itemCount == 1 }
        idle()
        val row = replies.getChildAt(0)
        assertTrue(shows(row, "Bob, 30"))

        // played to its end, the reply is read and offers the accept button
        row.findViewById<View>(R.id.container).performClick()
        // 3100 ms outlasts the 3000 ms clip every player gets from setUpMedia, so playback ends
        // and the reply counts as read.
        idle(3100)
        // The row is fetched again because the list rebinds it after playback.
        val accept = replies.getChildAt(0).findViewById<View>(R.id.accept)
        assertTrue(accept.isShown)
        accept.performClick()
        await("the room snackbar") { shows(viewer.window.decorView, app.getString(R.string.room_created_snack_bar, "Bob")) }

        // The room takes the reply's id, both in the local store and in Bob's server-side list.
        Realm.getDefaultInstance().use { realm -> assertEquals(listOf(replyId), realm.where(Room::class.java).findAll().map { it.id }) }
        assertEquals(replyId, bob.call("GET", "rooms", null, null, null).getAsJsonArray("data")[0].asJsonObject.get("id").asString)
    }

    @Test
    fun aClosedStoryViewerNoLongerHearsNewReplies() {
        val bob = server.registerPartner("Bob", "Male", 30, "en")
        val (storyId, screen) = openOwnStory()
        // Lets the viewer finish starting before it is torn down.
        idle()
        screen.pause().stop().destroy()
        bob.reply(storyId)
        // The service still stores the reply after the viewer is destroyed.
        await("Bob's reply stored") { Realm.getDefaultInstance().use { it.where(CompetitionRecord::class.java).equalTo("match.matchId", storyId).count() == 1L } }
        // Runs any work still queued on the main thread with the viewer gone, so an error there
        // would fail the test.
        idle()
    }
}
