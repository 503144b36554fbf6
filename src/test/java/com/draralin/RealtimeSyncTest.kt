package com.draralin

import com.draralin.AppTestRunner.Companion.await
import backend.BackendServer
import com.draralin.api.ApiServiceFactory
import com.draralin.api.db.UserRecord
import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.json.competition.api.CreateCompetition
import com.draralin.api.json.match.AudioContent
import com.draralin.api.json.match.CreateMatch
import com.draralin.api.json.match.Preference
import com.draralin.model.SharedPreferencesStore
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Signed in, the event service follows the server's events: each stream's job brings Realm up to
 * date and moves its stored time past the event; the read-time jobs send what was read.
 */
@RunWith(AppTestRunner::class)
class RealtimeSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // Each test gets its own server, stopped in tearDown.
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun eachStreamUpdatesRealmThroughItsJobAndAdvancesItsTimeThenReadsGoBack() {
        val me = AppTestRunner.signIn().id
        val events = Robolectric.buildService(EventService::class.java).create().get()
        val prefs = SharedPreferencesStore(app)
        val realm = Realm.getDefaultInstance()
        // Every stream's stored event time must end up past this.
        val start = System.currentTimeMillis()
        // findFirst gives null until a job writes the record, which is what await polls for.
        fun match(id: String) = realm.where(MatchRecord::class.java).equalTo("matchId", id).findFirst()
        val bob = server.registerPartner("Bob", "Male", 30, "en")

        // a story sent to me: fetched with its sender
        val matchId = bob.createMatch("en", "Female", 18, 40)
        assertEquals(bob.id, await { match(matchId) }.user.id)

        // a reply to my story
        val story = events.matchManager.createMatch(file(), CreateMatch("Competition", "en", AudioContent(3f, "Audio"),
                Preference("Male", 40, 20))).blockingFirst()
        val replyId = bob.reply(story.id)
        await { realm.where(CompetitionRecord::class.java).equalTo("competitionId", replyId).findFirst() }

        // my reply accepted: the room, then the clean-up marks the partner's stories read
        val reply = events.competitionManager.createCompetition(file(), CreateCompetition(matchId, AudioContent(2f, "Audio")))
                .blockingFirst().competition.id
        val roomId = bob.accept(reply)
        assertEquals(bob.id, await { events.roomManager.findRoom(realm, roomId) }.findPartnerMember(me)!!.user.id)
        // takeIf turns false into null, so await keeps waiting until read is true.
        await { match(matchId)!!.read.takeIf { it } }

        // a message in the room, then the partner's new name
        bob.sendText(roomId, "hello")
        assertEquals("""{"type":"Text","text":"hello"}""", await { events.messageManager.queryMessages(realm, roomId).firstOrNull() }.content)
        bob.call("PATCH", "users/${bob.id}", null, """{"name":"Bobby"}""", "data")
        await { realm.where(UserRecord::class.java).equalTo("id", bob.id).equalTo("name", "Bobby").findFirst() }

        // each job stores its time after writing Realm
        for (kind in listOf("match", "competition", "room", "message", "user")) {
            // Each stream's stored time must move past the test's start.
            await { prefs.getLong("${kind}_last_event_time").takeIf { it > start } }
        }

        // read: the read-time jobs tell the server and keep the server's read time
        val message = events.messageManager.queryMessages(realm, roomId).single()
        events.lzJobManager.get().updateReadMessageTime(roomId, message.messageId, message.createdAt)
        events.matchManager.archiveMatch(matchId)
        events.competitionManager.removeCompetition(replyId)
        val api = ApiServiceFactory.createApiService(prefs, server.baseUrl())
        // Waits until the server's value is present and equal to the local one; both are lambdas,
        // so each poll reads them afresh.
        fun kept(onServer: () -> Long?, stored: () -> Long?) = await { onServer()?.takeIf { it == stored() } }
        kept({ api.getMessages(roomId, 0).blockingFirst().messages.single().readByMeAt }, { message.readByMeAt })
        kept({ api.getMatchInboxes(matchId).blockingFirst().matches.single().readByMeAt }, { match(matchId)!!.readByMeAt })
        kept({ api.getCompetitionInboxes(replyId).blockingFirst().competitions.single().readByMeAt },
                { realm.where(CompetitionRecord::class.java).equalTo("competitionId", replyId).findFirst()!!.readByMeAt })
        // The server is stopped in tearDown; only this Realm instance is closed here.
        realm.close()
    }

    /**
     * The same file is rewritten with two bytes on each call; its content is not checked here.
     */
    private fun file() = File(app.cacheDir, "clip.m4a").apply { writeBytes(byteArrayOf(1, 2)) }

}
