package com.draralin.notificaion.onesignal

import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import backend.BackendServer
import backend.Partner
import com.draralin.AppTestRunner
import com.draralin.AppTestRunner.Companion.await
import com.draralin.EventService
import com.draralin.R
import com.draralin.api.ApiServiceFactory
import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.json.competition.api.CreateCompetition
import com.draralin.api.json.match.AudioContent
import com.draralin.api.json.match.CreateMatch
import com.draralin.api.json.match.Preference
import com.draralin.model.SharedPreferencesStore
import com.draralin.ui.main.MainActivity
import com.draralin.ui.match.reply.ReplyActivity
import com.draralin.ui.match.story.StoryActivity
import com.draralin.ui.match.story.detail.StoryDetailAdapter
import com.draralin.ui.chat.room.RoomActivity
import com.draralin.ui.widgets.AlertDialogFragment
import com.onesignal.OSNotification
import com.onesignal.OneSignal
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Signed in with the app in front, the pushes the server sends after a partner acts: the received
 * ones show their in-app alert, the opened ones open what they name.
 */
@RunWith(AppTestRunner::class)
class PushJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var events: EventService
    private lateinit var me: String

    @Before
    fun setUp() {
        // A fresh backend host for each test, stopped in tearDown.
        server = AppTestRunner.startHost()
        me = AppTestRunner.signIn().id
        // OneSignal is set up in the background once the graph is built
        await { OneSignal::class.java.getDeclaredField("receivedHandler").apply { isAccessible = true }.get(null) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // what MainActivity.onStart's startService does on a device
        events = Robolectric.buildService(EventService::class.java).create().get()
        // Waits until a OneSignal user id is stored, so the pushes below have a device to reach.
        await { SharedPreferencesStore(app).getStringOrDefault("onesignal_user_id", null) }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun pushesInFrontShowTheirAlerts() {
        val bob = server.registerPartner("Bob", "Male", 30, "en")
        val room = acceptedReply(bob)
        // Bob accepting my reply is what sends the accept alert.
        showsAlert("alert_accept_single", room, "Bob accepted your reply!")
        bob.closeFriend(room)
        showsAlert("alert_close_friend_request", room, "Bob wants to be close friends")

        val carl = server.registerPartner("Carl", "Male", 31, "en")
        val room2 = acceptedReply(carl)
        ApiServiceFactory.createApiService(SharedPreferencesStore(app), server.baseUrl()).sendCloseFriendRequests(room2).blockingFirst()
        carl.closeFriend(room2)
        showsAlert("alert_close_friend_accept", room2, "Carl is now your close friend")

        // an alert type with no text of its own still opens the room from its message button
        main.newIntent(MainActivity.createAlertIntent(app, "alert_other", room2))
        idle()
        // The dialog is found by its class's simple name, the tag it is shown under.
        val dialog = main.get().supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.java.simpleName) as AlertDialogFragment
        dialog.view!!.findViewById<View>(R.id.sendAMessage).performClick()
        assertEquals(room2, awaitStarted { it.component?.className == RoomActivity::class.java.name }.getStringExtra("room_id"))
    }

    @Test
    fun openedPushesOpenTheMatchRoomOrStoryTheyName() {
        val bob = server.registerPartner("Bob", "Male", 30, "en")
        val matchId = bob.createMatch("en", "Female", 18, 40)
        assertEquals(matchId, opened(ReplyActivity::class.java).getStringExtra("match_id"))

        // two stories of mine: Bob replies to the first, then Dan to the second
        val dan = server.registerPartner("Dan", "Male", 33, "en")
        // Two stories made through matchManager and saved here, so the replies to them can be
        // matched locally.
        val stories = List(2) { events.matchManager.createMatch(file(), CreateMatch("Competition", "en", AudioContent(3f, "Audio"),
                Preference("Male", 40, 20))).blockingFirst().also { events.matchManager.saveMatch(it) }.id }
        // The push is taken right after each reply, so each story is paired with the push its
        // reply sent.
        val pushes = listOf(bob, dan).zip(stories).map { (partner, story) -> partner.reply(story); OneSignal.lastPush() }
        // takeIf turns false into null, so await keeps waiting until both replies are stored.
        await { Realm.getDefaultInstance().use { it.where(CompetitionRecord::class.java).count() == 2L }.takeIf { it } }
        // each push opens the viewer on the story that got the reply
        for ((story, push) in stories.zip(pushes)) {
            val viewer = Robolectric.buildActivity(StoryActivity::class.java, opened(StoryActivity::class.java, push)).setup().get()
            val pager = viewer.findViewById<ViewPager>(R.id.storyDetailList)
            assertEquals(story, (pager.adapter as StoryDetailAdapter).getItem(pager.currentItem).arguments!!.getString("arg_match_id"))
        }

        // Bob accepts my reply to his first story, matchId, so the latest push names the new room.
        val room = acceptedReply(bob, matchId)
        assertEquals(room, opened(RoomActivity::class.java).getStringExtra("room_id"))
    }

    /** My reply to the partner's story (a new one unless given), accepted by the partner: answers the room id. */
    private fun acceptedReply(partner: Partner, matchId: String = partner.createMatch("en", "Female", 18, 40)): String {
        val reply = events.competitionManager.createCompetition(file(), CreateCompetition(matchId, AudioContent(2f, "Audio")))
                .blockingFirst().competition.id
        return partner.accept(reply)
    }

    private fun showsAlert(type: String, roomId: String, title: String) {
        // Started intents that do not match are consumed and dropped, so an earlier alert cannot
        // be matched twice.
        val alert = awaitStarted { it.getStringExtra("alert_type") == type }
        assertEquals(roomId, alert.getStringExtra("room_id"))
        // the alert names the partner once the room event has stored the room
        await { Realm.getDefaultInstance().let { realm -> events.roomManager.findRoom(realm, roomId)?.findPartnerMember(me)?.user } }
        main.newIntent(alert)
        idle()
        val dialog = main.get().supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.java.simpleName) as AlertDialogFragment
        assertEquals(title, dialog.view!!.findViewById<TextView>(R.id.title).text.toString())
        // Dismissed and idled so the next lookup by tag finds the next alert's dialog, not this
        // one.
        dialog.dismiss()
        idle()
    }

    /** Opens the push (the one delivered last unless given): its link reaches MainActivity, which starts the screen it names. */
    private fun opened(screen: Class<*>, push: OSNotification = OneSignal.lastPush()): Intent {
        // Lets pending work post before the push is opened.
        idle()
        OneSignal.openPush(push)
        val link = awaitStarted { it.action == Intent.ACTION_VIEW }
        // The push's link must resolve to MainActivity, which then starts the named screen.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        main.newIntent(link)
        return awaitStarted { it.component?.className == screen.name }
    }

    /**
     * Every call rewrites the same two-byte file.
     */
    private fun file() = File(app.cacheDir, "clip.m4a").apply { writeBytes(byteArrayOf(1, 2)) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns null while no started intent matches, so await retries until one does.
     */
    private fun awaitStarted(which: (Intent) -> Boolean): Intent = await {
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(which)
    }

}
