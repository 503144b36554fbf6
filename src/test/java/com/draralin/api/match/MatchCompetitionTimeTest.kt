/*
 * Runs the real match and competition repositories against a MockWebServer, with a Realm store
 * under Robolectric. Each fetch is answered from the queued responses in enqueue order, so
 * fetchMatchUsers must run before getCompetitionUsers. Each parsed result is saved, and then the
 * unread queries for u1 are checked before and after the read times are written. The update
 * handler is a dynamic proxy that does nothing, so the repositories can call it without side
 * effects.
 */
package com.draralin.api.match

import android.app.Application
import com.draralin.api.ApiServiceFactory
import com.draralin.api.competition.CompetitionRepositoryImpl
import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.SharedPreferencesStore
import com.google.gson.Gson
import io.realm.Realm
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

/**
 * A match and a reply from others, fetched and saved as the event jobs do, count as unread until
 * their read times are written.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MatchCompetitionTimeTest {

    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun readTimesTakeMatchesAndRepliesOutOfTheUnreadLists() {
        val app = RuntimeEnvironment.getApplication()
        Realm.init(app)
        // The API client points at the mock server's root URL, so every repository request is
        // served from the responses queued below.
        val api = ApiServiceFactory.createApiService(SharedPreferencesStore(app), server.url("/").toString())
        // The invocation handler returns null for every method, so each UpdateHandler call the
        // repositories make does nothing.
        val handler = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UpdateHandler::class.java)) { _, _, _ -> null } as UpdateHandler
        val matches = MatchRepositoryImpl(api, handler, Gson())
        val competitions = CompetitionRepositoryImpl(api, handler, Gson())
        // These shared fragments are spliced into both bodies. user_data keys users by id, here
        // the sender u2.
        val audio = """{"type":"Audio","audio_url":"http://localhost/a","audio_url_expired_at":0,"audio_url_origin":"","audio_length":3.0}"""
        val users = """"user_data":{"u2":{"id":"u2","name":"Ann","gender":"Female"}}"""
        // The sender u2 is not the querying user u1, and read_by_me_at is null; the first query
        // treats this match as unread.
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"m1","type":"Competition","language":"en","content":$audio,"status":"Init","from":"u2",
            "created_at":100,"dispatched_at":110,"will_expire_at":9000000000000,"competition_quota":3,"competition_count":0,"accept_quota":1,"read_by_me_at":null}],$users}"""))
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"c1","match_id":"m1","content":$audio,"from":"u2","created_at":200,"read_by_me_at":null}],$users}"""))
        // blockingFirst waits for each fetch's first emission, so the match response is consumed
        // before the competition fetch asks for the next one.
        matches.saveMatches(matches.fetchMatchUsers(listOf("m1")).blockingFirst().matches)
        competitions.saveCompetitions(competitions.getCompetitionUsers(listOf("c1")).blockingFirst().competitions)

        Realm.getDefaultInstance().use { realm ->
            val unreadMatches = matches.queryUnreadMatches(realm, "u1")
            val unreadReplies = competitions.queryAcceptances(realm, "u1")
            assertEquals(listOf("m1"), unreadMatches.map { it.matchId })
            assertEquals(listOf("c1"), unreadReplies.map { it.competitionId })

            // Writing a read time removes each item from its unread query. The reply keeps
            // createdAt 200 and gains readByMeAt 800, as the pair check below shows.
            matches.updateMatchTimestamp("m1", 700L)
            competitions.updateCompetitionTime("c1", 800L)
            assertEquals(0, matches.queryUnreadMatches(realm, "u1").size)
            assertEquals(0, competitions.queryAcceptances(realm, "u1").size)
            val reply = realm.where(CompetitionRecord::class.java).equalTo("competitionId", "c1").findFirst()!!
            assertEquals(200L to 800L, reply.createdAt to reply.readByMeAt)
        }
    }
}
