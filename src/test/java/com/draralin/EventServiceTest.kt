/*
 * Starts EventService under Robolectric with a hand-built graph and checks that each of the five
 * kinds of update written to the Firebase tree reaches its matching UpdateHandler method. The
 * handler and the graph are both reflective proxies. The graph proxy fills the service's fields
 * when called, and the handler proxy records each call as "method:ids". The test then alternates
 * sleeping and idling the main looper until five calls have arrived or five seconds have passed.
 */
package com.draralin

import android.app.Application
import android.os.Looper
import com.draralin.api.ApiServiceFactory
import com.draralin.api.competition.CompetitionRepositoryImpl
import com.draralin.api.match.MatchRepositoryImpl
import com.draralin.api.message.MessageRepositoryImpl
import com.draralin.api.room.RoomRepositoryImpl
import com.draralin.api.task.TaskWorker
import com.draralin.api.user.UserRepositoryImpl
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.SharedPreferencesStore
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

/**
 * The five realtime streams of a signed-in user, from the database tree to the update handler.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventServiceTest {

    /**
     * Builds an instance of interface T in which every method call goes to call with the method
     * name and arguments. Its result is returned as-is, so a lambda yielding null serves methods
     * that return nothing.
     */
    private inline fun <reified T> proxy(crossinline call: (String, Array<Any?>?) -> Any?) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args -> call(m.name, args) } as T

    @Test
    fun eachStreamReachesItsHandler() {
        val app = RuntimeEnvironment.getApplication()
        Realm.init(app)
        // The stored message time is 5. The assertion expects the "old" message at t=4 not to
        // arrive, while message_1 at t=7 does.
        val prefs = SharedPreferencesStore(app).apply { putString("user_id", "u1"); putLong("message_last_event_time", 5) }
        val root = FirebaseDatabase.getInstance().reference
        for (kind in listOf("room", "message", "match_inbox", "competition_inbox", "user")) {
            // Each kind gets one entry named after it with t=7; for example, kind "room" writes
            // room_1.
            root.child("user_update/$kind/u1/updates/${kind}_1").setValue(mapOf("t" to 7L))
        }
        root.child("user_update/message/u1/updates/old").setValue(mapOf("t" to 4L))

        val calls = java.util.Collections.synchronizedList(mutableListOf<String>())
        // A collection argument becomes a bracketed list of its getId values, and a single object
        // becomes its own id: handleRoomUpdates:[room_1] but handleMessageUpdate:message_1.
        val handler = proxy<UpdateHandler> { name, args ->
            calls.add(name + ":" + ((args!![0] as? Collection<*>)?.map { it!!.javaClass.getMethod("getId").invoke(it) }
                ?: args[0]!!.javaClass.getMethod("getId").invoke(args[0])))
        }
        val api = ApiServiceFactory.createApiService(prefs, "http://localhost/")
        val users = UserRepositoryImpl(api, Gson())
        // Every AppComponent method lands here. The first argument is taken to be the
        // EventService, its injected fields are set, and null is returned.
        val graph = proxy<AppComponent> { _, args ->
            (args!![0] as EventService).apply {
                sharedPreference = prefs
                userManager = users
                roomManager = RoomRepositoryImpl(prefs, users, api, handler)
                messageManager = MessageRepositoryImpl(api, users, Gson())
                matchManager = MatchRepositoryImpl(api, handler, Gson())
                competitionManager = CompetitionRepositoryImpl(api, handler, Gson())
                lzJobManager = dagger.Lazy { handler }
                taskManager = proxy<TaskWorker> { _, _ -> null }
            }
            null
        }
        // the graph is the application's to set; this one hands the service its parts
        DraralinApplication::class.java.getDeclaredField("appComponent").apply { isAccessible = true }.set(null, graph)

        // create() runs the service's onCreate, which picks up the graph set above.
        Robolectric.buildService(EventService::class.java).create()
        val deadline = System.currentTimeMillis() + 5000
        // Sleeping lets updates delivered on other threads arrive, and idle() runs whatever they
        // posted to the main looper.
        while (calls.size < 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // The calls are compared sorted because their arrival order is not fixed.
        assertEquals(listOf("handleCompetitionUpdates:[competition_inbox_1]", "handleMatchUpdates:[match_inbox_1]",
            "handleMessageUpdate:message_1", "handleRoomUpdates:[room_1]", "handleUserUpdates:[user_1]"), calls.sorted())
    }
}
