/*
 * Tests ReplyActivity with the story owner, Bob, on the backend and the signed-in user replying
 * from the inbox. Each story comes from inboxStory, which waits until EventService has stored it
 * in Realm. Whether markRead ran first decides the flow. For an unheard story, the reply area must
 * be played before recording, and closing it needs no confirmation. For a heard story, recording
 * starts at once and closing asks first. Server outcomes are read through Bob's API calls, and
 * local outcomes through Realm, the screen's result and the dialogs shown.
 */
package com.draralin.ui.match.reply

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import backend.BackendServer
import backend.Partner
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.draralin.AppTestRunner
import com.draralin.EventService
import com.draralin.R
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.json.competition.api.CreateCompetition
import com.draralin.api.json.match.AudioContent
import com.draralin.ui.main.MainActivity
import com.draralin.ui.match.MatchFragment
import com.draralin.model.SharedPreferencesStore
import com.draralin.ui.match.MatchJobSupport
import com.draralin.ui.match.MatchJobSupport.await
import com.draralin.ui.match.MatchJobSupport.idle
import com.draralin.ui.match.MatchJobSupport.recordClip
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Replying to another user's story from the inbox: sent, refused by the server, or closed. */
@RunWith(AppTestRunner::class)
class ReplyJobTest {
    private lateinit var server: BackendServer
    private lateinit var bob: Partner
    private lateinit var events: EventService
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        MatchJobSupport.setUpMedia()
        // Bob is registered before the test user signs in, so his stories target a known partner.
        bob = server.registerPartner("Bob", "Male", 30, "en")
        AppTestRunner.signIn()
        // The service instance is kept so the last test can reach its competitionManager.
        events = Robolectric.buildService(EventService::class.java).create().get()
    }

    @After
    fun tearDown() = server.stop()

    /** Bob's new story, arrived in the inbox through the realtime path. */
    private fun inboxStory(): String {
        val id = bob.createMatch("en", "Female", 18, 40)
        await("the story in the inbox") { Realm.getDefaultInstance().use { it.where(MatchRecord::class.java).equalTo("matchId", id).findFirst() != null } }
        return id
    }

    /**
     * setup() runs the reply screen through create, start and resume.
     */
    private fun open(matchId: String) = Robolectric.buildActivity(ReplyActivity::class.java,
        ReplyActivity.createIntent(app, matchId, "MatchList")).setup()

    /**
     * Throws if the story is not stored; the count is read before the Realm closes.
     */
    private fun competitionCount(matchId: String) =
        Realm.getDefaultInstance().use { it.where(MatchRecord::class.java).equalTo("matchId", matchId).findFirst()!!.competitionCount }

    /**
     * Any stored readByMeAt makes the story count as already heard, which changes the reply and
     * close flows below.
     */
    private fun markRead(matchId: String) = Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { realm.where(MatchRecord::class.java).equalTo("matchId", matchId).findFirst()!!.readByMeAt = 1L }
    }

    @Test
    fun aReplyRecordedAfterListeningReachesTheStoryOwner() {
        val matchId = inboxStory()
        val reply = open(matchId).get()
        val replyArea = reply.findViewById<View>(R.id.replyContainer)
        // On an unheard story, the first tap plays it, 3100 ms lets the 3 s clip end, and the
        // second tap opens the recorder.
        replyArea.performClick()
        idle(3100)
        replyArea.performClick()
        idle()
        recordClip(reply)
        await("the reply sent") { reply.isFinishing }

        // The screen finishes with RESULT_OK and hands back the new competition id.
        assertEquals(Activity.RESULT_OK, shadowOf(reply).resultCode)
        val competitionId = shadowOf(reply).resultIntent.getStringExtra("competition_id")
        // single() also checks that Bob received exactly one reply.
        val received = bob.call("GET", "competitions/inboxes", null, null, null).getAsJsonArray("data").single().asJsonObject
        assertEquals(competitionId to matchId, received.get("id").asString to received.get("match_id").asString)
    }

    @Test
    fun aStoryNoLongerOpenOnTheServerShowsItsMessageAndCloses() {
        server.setMatchRules(3_600_000, 1, 1)
        val carl = server.registerPartner("Carl", "Female", 28, "en")
        val matchId = inboxStory()
        // Marked as heard, one tap on the reply area opens the recorder without playing the story.
        markRead(matchId)
        val reply = open(matchId).get()
        reply.findViewById<View>(R.id.replyContainer).performClick()
        idle()
        // while Ann records, Carl's reply takes the story's last chance
        carl.reply(matchId)
        recordClip(reply)
        await("the refusal") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.API_ERR_MATCH_STATUS_NOT_ALLOWED_TO_COMPETE), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The screen stays open until the refusal is acknowledged.
        assertFalse(reply.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(reply.isFinishing)
    }

    @Test
    fun closingAHeardStoryAsksFirstUntilToldNeverToAskAgain() {
        val first = inboxStory()
        markRead(first)
        val reply = open(first).get()
        reply.onBackPressed()
        val confirm = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(app.getString(R.string.confirm_match_close_will_delete_title), confirm.titleView.text.toString())
        (confirm.findViewById(com.afollestad.materialdialogs.R.id.md_promptCheckbox) as android.widget.CheckBox).isChecked = true
        confirm.getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        assertTrue(reply.isFinishing)
        assertTrue(SharedPreferencesStore(app).getBooleanOrDefault("confirm_match_close_will_delete", false))

        val second = inboxStory()
        markRead(second)
        val next = open(second).get()
        next.onBackPressed()
        // With the preference stored, back closes the next heard story at once.
        assertTrue(next.isFinishing)
        // No new dialog was shown; the latest is still the first confirmation.
        assertTrue(ShadowDialog.getLatestDialog() === confirm)
        Realm.getDefaultInstance().use { realm ->
            assertEquals(listOf(true, true), listOf(first, second).map { realm.where(MatchRecord::class.java).equalTo("matchId", it).findFirst()!!.read })
        }
    }

    @Test
    fun aClosedReplyScreenNoLongerHearsItsStory() {
        val ray = server.registerPartner("Ray", "Female", 27, "en")
        val matchId = inboxStory()
        val screen = open(matchId)
        // An unheard story closes on back without asking.
        screen.get().onBackPressed()
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        ray.reply(matchId)
        // Ray's reply still reaches the story through the service after the screen is gone.
        await("Ray's reply counted on the story") { competitionCount(matchId) == 1 }
        // Runs leftover main-thread work, so an error from the destroyed screen would fail the
        // test.
        idle()
    }

    @Test
    fun aReplyTheOwnerAcceptsOffersTheChatOnTheMatchTab() {
        // MainActivity is built first, so the match tab already exists to take the result.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val matchId = inboxStory()
        val audio = File(app.cacheDir, "reply.m4a").apply { writeBytes(byteArrayOf(1, 2)) }
        // Creates the reply through the service's competition manager, without the reply screen.
        val competitionId = events.competitionManager.createCompetition(audio, CreateCompetition(matchId, AudioContent(2f, "Audio"))).blockingFirst().competition.id
        // what ReplyActivity hands back once the reply is sent
        main.supportFragmentManager.fragments.filterIsInstance<MatchFragment>().single()
            .onActivityResult(12312, Activity.RESULT_OK, Intent().putExtra("competition_id", competitionId))
        // Bob's accept creates the room on the server and returns its id; the tab learns of it
        // through the realtime path.
        val roomId = bob.accept(competitionId)
        await("the snackbar") { MatchJobSupport.shows(main.window.decorView, app.getString(R.string.reply_match_success)) }
        main.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        // The snackbar action opens the chat with the accepted room's id.
        assertEquals(roomId, shadowOf(main).nextStartedActivity.getStringExtra("room_id"))
    }
}
