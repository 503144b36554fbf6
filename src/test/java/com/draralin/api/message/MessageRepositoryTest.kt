/*
 * Exercises MessageRepositoryImpl against a MockWebServer and a Realm store under Robolectric,
 * with a fresh repository built for each test. The fetch helper queues one message-list response,
 * then fetches and saves one room's messages, so every call consumes exactly one queued response.
 * The first test checks the request paths, per-room storage, a ranged read-time update and
 * deletion. The second test checks that locally sent messages are stamped with the device clock.
 */
package com.draralin.api.message

import android.app.Application
import com.draralin.api.ApiServiceFactory
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.json.message.api.AudioMessageContent
import com.draralin.api.json.message.api.ImageMessageContent
import com.draralin.api.json.message.api.TextMessageContent
import com.draralin.api.user.UserRepositoryImpl
import com.draralin.model.SharedPreferencesStore
import com.google.gson.Gson
import io.realm.Realm
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageRepositoryTest {

    private val server = MockWebServer()
    private lateinit var messages: MessageRepositoryImpl

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        Realm.init(app)
        val api = ApiServiceFactory.createApiService(SharedPreferencesStore(app), server.url("/").toString())
        messages = MessageRepositoryImpl(api, UserRepositoryImpl(api, Gson()), Gson())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each (id, created_at) pair becomes one text message from u2 in roomId. With no pairs the
     * data array is empty, but a request is still made, and its path is checked.
     */
    private fun fetch(roomId: String, vararg idAndTime: Pair<String, Long>) {
        val data = idAndTime.joinToString(",") { (id, at) ->
            """{"id":"$id","from":"u2","room":"$roomId","content":{"type":"Text","text":"hi"},"created_at":$at,"read_by_me_at":null}"""
        }
        server.enqueue(MockResponse().setBody("""{"data":[$data],"user_data":{"u2":{"id":"u2","name":"Ann","gender":"Female"}}}"""))
        // The response must be queued before fetchMessageUsers runs, because the mock server
        // answers in queue order.
        messages.saveMessageUserList(messages.fetchMessageUsers(roomId).blockingFirst())
    }

    private fun readTimes(realm: Realm, vararg ids: String) =
        ids.map { realm.where(MessageRecord::class.java).equalTo("messageId", it).findFirst()!!.readByMeAt }

    @Test
    fun messagesAreStoredByRoomAndReadPerRoom() {
        fetch("r1", "m1" to 100L, "m2" to 300L)
        fetch("r2", "m3" to 200L)
        fetch("r1")
        // The third fetch of r1 asks from 300, the newest created_at stored for r1 (m2), and not
        // from r2's 200. So start_time is worked out per room, and it is 0 while a room has
        // nothing stored.
        assertEquals(listOf("/messages/r1?start_time=0", "/messages/r2?start_time=0", "/messages/r1?start_time=300"),
            List(3) { server.takeRequest().path })

        Realm.getDefaultInstance().use { realm ->
            assertEquals(listOf("m1", "m2"), messages.queryMessages(realm, "r1").map { it.messageId })

            // m1 (created 100) gets read time 900, while m2 (created 300) and m3 in r2 stay null.
            // So 200 bounds created_at from above within r1, and 900 is the time written.
            messages.updateMessageRange("r1", 200L, 900L)
            assertEquals(listOf(900L, null, null), readTimes(realm, "m1", "m2", "m3"))

            // Deleting r2's only message leaves that room's query empty.
            messages.deleteMessage("m3")
            assertEquals(0, messages.queryMessages(realm, "r2").size)
        }
    }

    @Test
    fun sentMessagesAreStampedWithTheCurrentTime() {
        // m1 is seeded so the three sent messages can be picked out from the fetched one by id.
        fetch("r1", "m1" to 100L)
        val before = System.currentTimeMillis()
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "clip")
        messages.sendTextMessage("u2", "r1", TextMessageContent("Text", "hi"))
        messages.sendAudioMessage("u2", "r1", file, AudioMessageContent("Audio", 2f))
        messages.sendImageMessage("u2", "r1", file, ImageMessageContent("Image"))
        val after = System.currentTimeMillis()
        Realm.getDefaultInstance().use { realm ->
            val sent = messages.queryMessages(realm, "r1").filter { it.messageId != "m1" }.map { it.createdAt }
            assertEquals(3, sent.size)
            // Each createdAt must fall between the clock readings taken before and after the
            // sends. This shows the stored time is the local send time.
            assertTrue(sent.toString(), sent.all { it in before..after })
        }
    }
}
