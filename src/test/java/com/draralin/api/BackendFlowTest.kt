/*
 * Each test starts a fresh BackendServer and builds the API service and repositories against its
 * base URL. The shared-preferences store is the same one that register() later writes the token
 * and user id into. Partner actions are driven on the server; the events they cause are read
 * through test observers, which awaitValues pumps by idling the main looper. The update handler is
 * a proxy that answers every call with null, so the tests read the streams and save results
 * themselves.
 */
package com.draralin.api

import android.app.Application
import android.os.Looper
import backend.BackendServer
import com.draralin.api.competition.CompetitionRepositoryImpl
import com.draralin.api.db.UserRecord
import com.draralin.api.exception.DraralinRestfulException
import com.draralin.api.json.competition.api.CreateCompetition
import com.draralin.api.json.match.AudioContent
import com.draralin.api.json.match.CreateMatch
import com.draralin.api.json.match.Preference
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.json.user.api.RegisterUser
import com.draralin.api.json.user.api.UserMe
import com.draralin.api.match.MatchRepositoryImpl
import com.draralin.api.message.MessageRepositoryImpl
import com.draralin.api.room.RoomRepositoryImpl
import com.draralin.api.user.UserRepositoryImpl
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.SharedPreferencesStore
import com.draralin.ui.sys.PlayPackageInfo
import com.draralin.ui.sys.Version
import com.google.gson.Gson
import io.reactivex.observers.TestObserver
import io.realm.Realm
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/**
 * The repositories against the backend replacement server: REST calls, uploads served back, the
 * realtime events the server writes, and the error codes the screens tell apart.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store = SharedPreferencesStore(app)
    private val gson = Gson()
    /**
     * The handler returns null for every method call made on it.
     */
    private val handler = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UpdateHandler::class.java)) { _, _, _ -> null } as UpdateHandler
    private lateinit var server: BackendServer
    private lateinit var api: DraralinApi
    private lateinit var users: UserRepositoryImpl
    private lateinit var matches: MatchRepositoryImpl
    private lateinit var competitions: CompetitionRepositoryImpl

    @Before
    fun setUp() {
        // Realm is initialised before each test, ahead of any repository that stores records.
        Realm.init(app)
        server = BackendServer.start()
        // The API service takes the same store that register() writes the token into.
        api = ApiServiceFactory.createApiService(store, server.baseUrl())
        users = UserRepositoryImpl(api, gson)
        matches = MatchRepositoryImpl(api, handler, gson)
        competitions = CompetitionRepositoryImpl(api, handler, gson)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun myStoryReachesThePartnerAndTheirReplyComesBackAsEvents() {
        val partner = server.registerPartner("Bob", "Male", 30, "en")
        val me = register()
        // The avatar URL serves back exactly the bytes uploaded as the photo: 7, 8, 9.
        assertArrayEquals(byteArrayOf(7, 8, 9), OkHttpClient().newCall(Request.Builder().url(me.avatarUrl!!).build()).execute().body()!!.bytes())

        val match = matches.createMatch(file("story.m4a"), CreateMatch("Competition", "en", AudioContent(3f, "Audio"), Preference("Male", 40, 20))).blockingFirst()
        // A newly created story is in status Init and is from me.
        assertEquals("Init" to me.id, match.status to match.from)
        matches.saveMatch(match)

        // the reply is refused unless the story was dispatched to the partner
        val replyId = partner.reply(match.id)
        // Start time 0.0 takes every event; [0] is the first list emitted, holding just the reply.
        assertEquals(listOf(replyId), awaitValues(competitions.getCompetitionUpdates(me.id, 0.0).test(), 1)[0].map { it.id })
        val matchUpdate = awaitValues(matches.fetchMatchUpdates(me.id, 0.0).test(), 1)[0].single()
        // After one reply the story counts 1 competition and its status is still Init.
        assertEquals(1 to "Init", matchUpdate.payload!!.competitionCount to matchUpdate.payload!!.status)
        // For this update, extractMatchIds returns no ids.
        assertEquals(emptyList<String>(), matches.extractMatchIds(listOf(matchUpdate)))
        // The result pairs the replies with a map of their senders keyed by user id.
        val (replies, senders) = competitions.getCompetitionUsers(listOf(replyId)).blockingFirst()
        assertEquals(partner.id, replies.single().from)
        assertEquals("Bob", senders.getValue(partner.id).name)

        // Replying to my own story is refused with status 409 and the specific code 4091.
        competitions.createCompetition(file("reply.m4a"), CreateCompetition(match.id, AudioContent(2f, "Audio")))
            .test().awaitDone(10, TimeUnit.SECONDS)
            .assertError { it is DraralinRestfulException && it.statusCode == 409 && it.errorCode == 4091 && it.hasSpecificErrorCode }
    }

    @Test
    fun anAcceptedReplyOpensTheRoomWhereEventsCarryFriendsAndMessages() {
        val me = register()
        val partner = server.registerPartner("Bob", "Male", 30, "en")
        val matchId = partner.createMatch("en", "Female", 18, 40)
        val inbox = awaitValues(matches.fetchMatchUpdates(me.id, 0.0).test(), 1)[0].single()
        assertEquals(matchId, inbox.id)
        // The inbox entry for a story sent to me has no payload.
        assertNull(inbox.payload)
        val (found, senders) = matches.fetchMatchUsers(listOf(inbox.id)).blockingFirst()
        users.saveUsers(senders.values.map { UserRecord(it) })
        matches.saveMatches(found)

        val reply = competitions.createCompetition(file("reply.m4a"), CreateCompetition(matchId, AudioContent(2f, "Audio"))).blockingFirst().competition
        assertEquals(reply.id, partner.accept(reply.id))
        val rooms = RoomRepositoryImpl(store, users, api, handler)
        // The observer stays subscribed, so the friend event later arrives as its second list.
        val roomEvents = rooms.observeRoomUpdates(me.id, 0.0).test()
        val created = awaitValues(roomEvents, 1)[0].single()
        // One room's users are saved, so the count returned is 1.
        assertEquals(1, rooms.saveRoomUserList(rooms.fetchRoomUsers(listOf(created.id)).blockingFirst()))
        val realm = Realm.getDefaultInstance()
        val room = rooms.findAllJoinedRooms(realm).single()
        assertEquals(reply.id, room.id)

        partner.closeFriend(room.id)
        // Index 1 is the second list, which the closeFriend call produces.
        val friendUpdate = awaitValues(roomEvents, 2)[1].single()
        assertEquals(emptyList<String>(), rooms.extractRoomIds(listOf(friendUpdate)).toList())
        // The test expects the partner to be the room's owner.
        assertEquals(partner.id, room.owner!!.id)

        partner.sendText(room.id, "hello")
        val messages = MessageRepositoryImpl(api, users, gson)
        // The message update is keyed by the room id.
        assertEquals(room.id, awaitValues(messages.fetchMessageUpdates(me.id, 0.0).test(), 1)[0].id)
        assertEquals(1, messages.saveMessageUserList(messages.fetchMessageUsers(room.id).blockingFirst()))
        // Message content is stored as a JSON string.
        assertEquals(listOf("""{"type":"Text","text":"hello"}"""), messages.queryMessages(realm, room.id).map { it.content })
        realm.close()
    }

    @Test
    fun thePlayStorePageIsAnsweredThroughTheHttpProxy() {
        // install() runs before the Play Store version is set; the page is then answered through
        // the HTTP proxy.
        server.install()
        server.setPlayStoreVersion("1.0.48", "Faster replies")
        val info = PlayPackageInfo.parse(api.getPlayStoreDetails("en_US").blockingFirst().string())
        // The served version 1.0.48 must compare above the app's current version.
        assertTrue(info.version > Version.current)
        assertEquals("Faster replies", info.releaseNote)
    }

    private fun register(): UserMe {
        val response = users.registerUser(file("photo.jpg", byteArrayOf(7, 8, 9)),
            RegisterUser("Ann", "Female", "TW", "en", 25, "hi", MatchPreference(listOf("en"), "All", 60, 18))).blockingFirst()
        // The token and user id go into the store under these keys before the user record is
        // saved.
        store.putString("draralin_api_token", response.apiToken)
        store.putString("user_id", response.userMe.id)
        users.saveUser(UserRecord(response.userMe))
        return response.userMe
    }

    /**
     * Files default to the two bytes 1, 2; the photo upload passes its own bytes.
     */
    private fun file(name: String, bytes: ByteArray = byteArrayOf(1, 2)) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /** Delivers the events posted to the main looper until the buffered stream has given count lists. */
    private fun <T> awaitValues(observer: TestObserver<T>, count: Int): List<T> {
        // Waits at most 5 seconds. Each pass idles the main looper so that posted callbacks run,
        // then sleeps 10 ms.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (observer.valueCount() < count && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Returns whatever arrived, even if fewer than count; callers indexing [0] or [1] then
        // fail.
        return observer.values()
    }
}
