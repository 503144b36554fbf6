/*
 * Drives TaskManager through MessageRepositoryImpl against a MockWebServer, with Realm and
 * Robolectric's main looper. setUp creates the u1 user and r1 room rows, then starts the manager;
 * tearDown stops the manager before closing Realm and the server. A send only reaches the server
 * once the main looper is idled, so request counts and stored messages are read after each idle.
 * The tests show that a failing send makes five attempts and is then marked SentFail with no Task
 * row left, and that a retry sends the file again.
 */
package com.draralin.api.task

import android.app.Application
import android.os.Looper
import com.draralin.api.ApiServiceFactory
import com.draralin.api.db.RealmManager
import com.draralin.api.db.Task
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.json.message.api.AudioMessageContent
import com.draralin.api.json.message.api.ImageMessageContent
import com.draralin.api.json.message.api.TextMessageContent
import com.draralin.api.message.MessageRepositoryImpl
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaskManagerTest {

    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var messages: MessageRepositoryImpl
    private lateinit var realm: Realm
    private lateinit var taskManager: TaskManager

    @Before
    fun setUp() {
        Realm.init(app)
        val api = ApiServiceFactory.createApiService(SharedPreferencesStore(app), server.url("/").toString())
        messages = MessageRepositoryImpl(api, UserRepositoryImpl(api, Gson()), Gson())
        realm = Realm.getDefaultInstance()
        // u1 and r1 exist in Realm before any send, matching the ids used in every send below.
        RealmManager.findOrCreateUser(realm, "u1")
        RealmManager.findOrCreateRoom(realm, "r1")
        taskManager = TaskManager(api, messages, Gson())
        taskManager.start()
    }

    @After
    fun tearDown() {
        // Teardown runs in the reverse order of setUp: the manager stops before the realm and the
        // server it uses are closed.
        taskManager.stop()
        realm.close()
        server.shutdown()
    }

    @Test
    fun queuedTextIsSentOnceAndFailsAfterFiveTries() {
        server.enqueue(MockResponse().setBody("""{"data":{"id":"s1","from":"u1","room":"r1","content":{"type":"Text","text":"hi"},"created_at":500,"read_by_me_at":null}}"""))
        messages.sendTextMessage("u1", "r1", TextMessageContent("Text", "hi"))
        // Idling the main looper lets the queued send run; the request count is only read after
        // that.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, server.requestCount)
        assertTrue(server.takeRequest().body.readUtf8().contains(""""text":"hi""""))
        // The room holds one message, under the server's id s1, so the locally created entry is
        // replaced rather than kept beside the server's copy.
        assertEquals(listOf("s1"), messages.queryMessages(realm, "r1").map { it.messageId })

        // Six failures are queued, but the count goes from 1 to 6. So the second message makes
        // exactly five attempts, and one queued response is left unused.
        repeat(6) { server.enqueue(MockResponse().setResponseCode(500).setBody("""{"message":"down","error_code":5000}""")) }
        messages.sendTextMessage("u1", "r1", TextMessageContent("Text", "again"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(6, server.requestCount)
        // The first message stays Normal and the failed one is SentFail. No Task rows remain, so
        // the failed task is removed rather than kept.
        assertEquals(listOf("Normal", "SentFail"), messages.queryMessages(realm, "r1").map { it.status })
        assertEquals(0, realm.where(Task::class.java).findAll().size)
    }

    @Test
    fun attachmentsGoWithTheirFilesAndAFailedOneGoesAgainWhenRetried() {
        // Five 500 responses use up every attempt for the audio message, leaving it as the room's
        // single message, with status SentFail.
        repeat(5) { server.enqueue(MockResponse().setResponseCode(500).setBody("""{"message":"down","error_code":5000}""")) }
        messages.sendAudioMessage("u1", "r1", File(app.cacheDir, "clip.m4a").apply { writeText("clip-bytes") }, AudioMessageContent("Audio", 2f))
        shadowOf(Looper.getMainLooper()).idle()
        val failed = messages.queryMessages(realm, "r1").single()
        assertEquals("SentFail", failed.status)

        server.enqueue(MockResponse().setBody("""{"data":{"id":"s2","from":"u1","room":"r1","content":{"type":"Audio","audio_url":"http://localhost/a","audio_length":2.0},"created_at":700,"read_by_me_at":null}}"""))
        // retryMessage takes the failed message's local id. Its one new request, the sixth in
        // total, receives the success response.
        messages.retryMessage(failed.messageId)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(6, server.requestCount)
        // Discards the five failed requests, so the next request read is the retry, whose body
        // must carry the file's bytes.
        repeat(5) { server.takeRequest() }
        assertTrue(server.takeRequest().body.readUtf8().contains("clip-bytes"))
        // s2 with status Normal is the room's only entry, so a successful retry replaces the
        // failed local message.
        assertEquals(listOf("s2" to "Normal"), messages.queryMessages(realm, "r1").map { it.messageId to it.status })

        server.enqueue(MockResponse().setBody("""{"data":{"id":"s3","from":"u1","room":"r1","content":{"type":"Image","image_url":"http://localhost/i","thumbnail_url":"http://localhost/i"},"created_at":800,"read_by_me_at":null}}"""))
        messages.sendImageMessage("u1", "r1", File(app.cacheDir, "photo.jpg").apply { writeText("photo-bytes") }, ImageMessageContent("Image"))
        shadowOf(Looper.getMainLooper()).idle()
        // The image upload is the first request after the retry; afterwards the room lists s2 and
        // then s3.
        assertTrue(server.takeRequest().body.readUtf8().contains("photo-bytes"))
        assertEquals(listOf("s2", "s3"), messages.queryMessages(realm, "r1").map { it.messageId })
    }
}
