/*
 * Robolectric tests of the chat screens, each run against a backend server started fresh for the
 * test. setUp signs in, creates EventService, registers a partner named "Bob" and builds a
 * one-to-one room through roomWith. The tests then drive RoomActivity or MainActivity through
 * their views while the partner acts over HTTP. Results are checked on both sides: partnerSees
 * reads what the server holds for the room, and messages reads the local Realm MessageRecord rows.
 * Sending and syncing finish after the click returns, so tests poll with idleUntil instead of
 * asserting at once, and tap steps past click throttles.
 */
package com.draralin.ui.chat

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Typeface
import android.os.Looper
import android.widget.Button
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import backend.Partner
import com.draralin.AppTestRunner
import com.draralin.EventService
import com.draralin.R
import com.draralin.api.ApiServiceFactory
import com.draralin.api.competition.CompetitionRepositoryImpl
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.db.room.Room
import com.draralin.api.json.competition.api.CreateCompetition
import com.draralin.api.json.match.AudioContent
import com.draralin.api.json.user.api.UserMe
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.SharedPreferencesStore
import com.draralin.ui.ImageViewerActivity
import com.draralin.ui.audio.AudioRecorderFragment
import com.draralin.ui.chat.room.RoomActivity
import com.draralin.ui.main.MainActivity
import com.draralin.ui.widgets.AlertDialogFragment
import com.draralin.ui.widgets.ChatBarView
import com.draralin.ui.widgets.MainTabBar
import com.google.gson.Gson
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/** Signed in, with a room accepted by a partner whom the test drives over HTTP: the chat list, the room and the alert. */
@RunWith(AppTestRunner::class)
class ChatJobsTest {
    /**
     * The Robolectric application, used as the Context for intents, preferences, permissions and
     * cache files.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started in each setUp and stopped in tearDown, so no test sees another test's users, rooms
     * or messages.
     */
    private lateinit var server: BackendServer
    private lateinit var me: UserMe
    private lateinit var partner: Partner
    /**
     * The room built in setUp; partnerSees and messages are both scoped to it.
     */
    private lateinit var roomId: String
    /**
     * One default Realm instance held for the whole test and queried from the idleUntil
     * predicates; tearDown closes it before the server stops.
     */
    private lateinit var realm: Realm

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
        // Granted up front, so recording audio and picking an image go ahead without a runtime
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The recorder's wave keeps animating; Robolectric's synchronous vsync would spin on it.
        ReflectionHelpers.callStaticMethod<Any>(ValueAnimator::class.java, "setDurationScale",
            ClassParameter.from(Float::class.javaPrimitiveType, 0f))
        // Kept because the report test expects the server to store this user's id in front of the
        // reason.
        me = AppTestRunner.signIn()
        // Created by hand before roomWith runs, which then waits for the partner's room to appear
        // in Realm.
        Robolectric.buildService(EventService::class.java).create()
        // The partner's name becomes the room title that several tests assert as "Bob".
        partner = server.registerPartner("Bob", "Male", 30, "en")
        realm = Realm.getDefaultInstance()
        roomId = roomWith(partner)
    }

    /** A room that [partner] opens by accepting my reply to a story of theirs, once stored here. */
    private fun roomWith(partner: Partner): String {
        // The partner posts a story first, because only a reply to a story can be accepted into a
        // room.
        val matchId = partner.createMatch("en", "Female", 18, 40)
        // An API client built on the test server's URL, with the preferences store that signIn
        // filled.
        val api = ApiServiceFactory.createApiService(SharedPreferencesStore(app), server.baseUrl())
        // A dynamic proxy whose every method returns null, so the repository built on it has an
        // UpdateHandler that does nothing.
        val handler = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UpdateHandler::class.java)) { _, _, _ -> null } as UpdateHandler
        // Uploads a one-byte file as a 2-second audio reply; blockingFirst waits for the server's
        // first answer, and its competition id is what the partner accepts.
        val reply = CompetitionRepositoryImpl(api, handler, Gson()).createCompetition(File(app.cacheDir, "reply.m4a").apply { writeBytes(byteArrayOf(1)) },
            CreateCompetition(matchId, AudioContent(2f, "Audio"))).blockingFirst().competition
        // accept returns the id of the room that the acceptance opens.
        val roomId = partner.accept(reply.id)
        // The room counts as stored once Realm holds it with type "OneToOne", so each test starts
        // from a room the app already knows locally.
        idleUntil { realm.where(Room::class.java).equalTo("id", roomId).findFirst()?.type == "OneToOne" }
        return roomId
    }

    @After
    fun tearDown() {
        realm.close()
        server.stop()
    }

    /**
     * Hands the condition to AppTestRunner.idleUntil with a 30 000 ms limit; when time runs out
     * with done still false, assertTrue fails the test.
     */
    private fun idleUntil(done: () -> Boolean) = assertTrue(AppTestRunner.idleUntil(30_000, done))

    /**
     * The partner's own view of the room: GET messages/<roomId> with the partner's credentials,
     * returning each entry's content object in the server's order, which the first test checks as
     * Text, Audio, Image.
     */
    private fun partnerSees() = partner.call("GET", "messages/$roomId", null, null, null).getAsJsonArray("data")
        .map { it.asJsonObject.getAsJsonObject("content") }

    /**
     * Each call runs a fresh query, so a predicate that calls it again and again sees later
     * writes.
     */
    private fun messages() = realm.where(MessageRecord::class.java).equalTo("room.id", roomId).findAll()

    /** Past the 500 ms throttles, with the main looper run over the same time. */
    private fun tap(view: View) {
        // The throttles may count either wall time or the main looper's clock, so both are moved
        // by 600 ms; either way that clears a 500 ms window by 100 ms.
        view.performClick()
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /**
     * setup() takes the activity through create, start and resume; source becomes the room's
     * open_source extra, as the chat-list test shows.
     */
    private fun openRoom(source: String = "ChatList") =
        Robolectric.buildActivity(RoomActivity::class.java, RoomActivity.createIntent(app, roomId, source)).setup().get()

    @Test
    fun textVoiceAndPhotoGoBothWaysAndThePartnersAreMarkedRead() {
        val room = openRoom()
        // The title comes from the partner's name.
        assertEquals("Bob", room.title)
        val bar = room.findViewById<ChatBarView>(R.id.chatBarView)
        val field = room.findViewById<EditText>(R.id.textField)
        // a blank text stays in the field, unsent
        field.setText("  ")
        tap(room.findViewById(R.id.sendText))
        // The blank text is neither sent nor cleared, so the field still holds the two spaces.
        assertEquals("  ", field.text.toString())
        field.setText("hi Bob")
        tap(room.findViewById(R.id.sendText))

        // The mic button adds an AudioRecorderFragment, tagged with its class name, which the next
        // line looks up.
        bar.findViewById<View>(R.id.mic).performClick()
        val recorder = room.supportFragmentManager.findFragmentByTag(AudioRecorderFragment::class.java.name) as AudioRecorderFragment
        // The first tap on record starts a recording and sets the presenter's recordingPath.
        tap(recorder.view!!.findViewById(R.id.record))
        // the microphone's part: the file the recorder writes to
        File(ReflectionHelpers.getField<String>(recorder.presenter, "recordingPath")).writeBytes(byteArrayOf(4, 5, 6))
        // The second tap stops the recording and sends the three bytes just written as an audio
        // message.
        tap(recorder.view!!.findViewById(R.id.record))

        // each change to the room redraws its input area: let the sent messages settle first
        idleUntil { partnerSees().size == 2 && messages().all { it.status == "Normal" } }
        tap(bar)
        // A real 40×30 JPEG in the cache, for the picker result below to point at.
        val picked = File(app.cacheDir, "picked.jpg").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        bar.findViewById<View>(R.id.photo).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Answers the picker intent that the room started, with RESULT_OK and the file's Uri; the
        // room shows its image preview before anything is sent.
        shadowOf(room).receiveResult(shadowOf(room).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.imageContainer).visibility)
        tap(room.findViewById(R.id.imageSendButton))

        // Three on the server: the text, the voice note and the photo.
        idleUntil { partnerSees().size == 3 }
        assertEquals(listOf("Text", "Audio", "Image"), partnerSees().map { it.get("type").asString })
        assertEquals("hi Bob", partnerSees()[0].get("text").asString)

        // The partner now sends the same three kinds; the audio and image go through the raw call,
        // carrying their content JSON and an attachment argument.
        partner.sendText(roomId, "hi Ann")
        partner.call("POST", "messages/$roomId", null, """{"content":{"type":"Audio","audio_length":2.0}}""", "audio")
        partner.call("POST", "messages/$roomId", null, """{"content":{"type":"Image"}}""", "image")
        val list = room.findViewById<RecyclerView>(R.id.messageList)
        val adapter = list.adapter!!
        // Six rows: my three messages followed by the partner's three.
        idleUntil { adapter.itemCount == 6 }
        // a message is read once its row shows
        list.scrollToPosition(5)
        // The partner's rows get readByMeAt only after the list has shown them; the scroll to the
        // last row above brings that about.
        idleUntil { messages().all { it.status == "Normal" && it.readByMeAt != null } }
        // View types are layout ids, so this checks both the order of the rows and that each side
        // and kind gets its own layout.
        assertEquals(listOf(R.layout.item_my_text_message, R.layout.item_my_audio_message, R.layout.item_my_photo_message,
            R.layout.item_member_text_message, R.layout.item_member_audio_message, R.layout.item_member_photo_message),
            (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        // Position 5 is the partner's photo, and tapping it opens the image viewer.
        list.findViewHolderForAdapterPosition(5)!!.itemView.findViewById<View>(R.id.photo).performClick()
        assertEquals(ImageViewerActivity::class.java.name, shadowOf(room).nextStartedActivity.component!!.className)
    }

    @Test
    fun aVoiceMessageRecordedAfterTheRoomIsRecreatedIsSent() {
        // The controller is kept because recreate() is called on it.
        val controller = Robolectric.buildActivity(RoomActivity::class.java, RoomActivity.createIntent(app, roomId, "ChatList")).setup()
        // The recorder is opened before the recreate, so it comes back in the new activity's
        // fragment manager.
        controller.get().findViewById<ChatBarView>(R.id.chatBarView).findViewById<View>(R.id.mic).performClick()
        // a rotation: the recorder comes back from the saved state
        val room = controller.recreate().get()
        assertEquals("Bob", room.title)
        // The recreated room's bar is clicked again before the recorder is looked up by its tag.
        room.findViewById<ChatBarView>(R.id.chatBarView).findViewById<View>(R.id.mic).performClick()
        val recorder = room.supportFragmentManager.findFragmentByTag(AudioRecorderFragment::class.java.name) as AudioRecorderFragment
        tap(recorder.view!!.findViewById(R.id.record))
        File(ReflectionHelpers.getField<String>(recorder.presenter, "recordingPath")).writeBytes(byteArrayOf(4, 5, 6))
        tap(recorder.view!!.findViewById(R.id.record))
        // The server must hold exactly one message, of type Audio: the recording made after the
        // recreate.
        idleUntil { partnerSees().map { it.get("type").asString } == listOf("Audio") }
    }

    @Test
    fun aRoomNotYetStoredHereOpensOnceFetchedWithoutTheNotFoundDialog() {
        // Deletes the stored room, so opening it must fetch the room from the server.
        realm.executeTransaction { realm.where(Room::class.java).equalTo("id", roomId).findFirst()!!.deleteFromRealm() }
        val room = openRoom()
        // The title turns into the partner's name once the fetch stores the room.
        idleUntil { room.title == "Bob" }
        // Passes both when no dialog was ever shown (null) and when the latest dialog has been
        // dismissed.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        partner.sendText(roomId, "hi Ann")
        // The room had no messages before, so the partner's text makes the count 1.
        idleUntil { room.findViewById<RecyclerView>(R.id.messageList).adapter?.itemCount == 1 }
    }

    @Test
    fun aFailedMessageIsRetriedOrDeleted() {
        val room = openRoom()
        val list = room.findViewById<RecyclerView>(R.id.messageList)
        val prefs = SharedPreferencesStore(app)
        // The real token is kept so it can be restored after each forced failure.
        val token = prefs.getString("draralin_api_token")
        // With the token set to "stale" the send fails and the record ends up SentFail; the real
        // token is put back before returning, so a later retry can succeed. It returns the last
        // row of the list, which holds the failed message.
        fun sendFailing(text: String): View {
            prefs.putString("draralin_api_token", "stale")
            room.findViewById<EditText>(R.id.textField).setText(text)
            tap(room.findViewById(R.id.sendText))
            idleUntil { messages().lastOrNull()?.status == "SentFail" }
            prefs.putString("draralin_api_token", token)
            return list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView
        }

        val failed = sendFailing("lost")
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.retryOrDeleteContainer).visibility)
        failed.findViewById<View>(R.id.retryMessage).performClick()
        // After the retry both sides hold exactly one message, and the only local record is
        // Normal.
        idleUntil { partnerSees().size == 1 && messages().map { it.status } == listOf("Normal") }
        assertEquals("lost", partnerSees()[0].get("text").asString)

        // The second failure is deleted instead: the local count drops back to 1, and the server
        // never received "gone".
        sendFailing("gone").findViewById<View>(R.id.deleteMessage).performClick()
        idleUntil { messages().size == 1 }
        assertEquals(1, partnerSees().size)
    }

    @Test
    fun aCloseFriendRequestWaitsUntilThePartnerAccepts() {
        val room = openRoom()
        val add = room.findViewById<Button>(R.id.closeFriendAdd)
        val bar = room.findViewById<View>(R.id.closeFriendContainer)
        // Before any request, both the close-friend bar and its add button are shown.
        assertEquals(View.VISIBLE to View.VISIBLE, bar.visibility to add.visibility)
        tap(add)
        // After the request the add button hides and the bar shows the waiting text instead.
        idleUntil { add.visibility == View.GONE }
        assertEquals(room.getString(R.string.tip_to_wait_close_friend_accept), room.findViewById<TextView>(R.id.friendInviteDesc).text.toString())

        // The partner's acceptance hides the whole bar and sets closeFriendAcceptedAt on the
        // stored room.
        partner.closeFriend(roomId)
        idleUntil { bar.visibility == View.GONE }
        assertTrue(realm.where(Room::class.java).equalTo("id", roomId).findFirst()!!.closeFriendAcceptedAt != null)
    }

    @Test
    fun leavingWithAReportTellsTheServer() {
        val room = openRoom()
        // Leaving opens a MaterialDialog; checking its prompt box shows an input field for the
        // report reason.
        shadowOf(room).clickMenuItem(R.id.leave_room)
        val confirm = ShadowDialog.getLatestDialog() as MaterialDialog
        confirm.setPromptCheckBoxChecked(true)
        assertEquals(View.VISIBLE, confirm.inputEditText!!.visibility)
        confirm.inputEditText!!.setText("rude")
        confirm.getActionButton(DialogAction.POSITIVE).performClick()
        // The room finishes as soon as the positive button is clicked, before the server has
        // answered.
        assertTrue(room.isFinishing)
        idleUntil { server.abuseReports(roomId).isNotEmpty() }
        // The server stores each report as "<my id>: <reason>".
        assertEquals(listOf(me.id + ": rude"), server.abuseReports(roomId))
        // The room's members as the partner sees them; after leaving, my member entry has the role
        // "Outcast".
        val members = partner.call("GET", "rooms", mapOf("ids" to roomId), null, null).getAsJsonArray("data")[0].asJsonObject.getAsJsonArray("members")
        assertEquals("Outcast", members.single { it.asJsonObject.get("id").asString == me.id }.asJsonObject.get("role").asString)
    }

    @Test
    fun theChatListShowsTheJoinedRoomWithItsUnreadLastMessage() {
        // The partner writes before the main screen opens, so the row's last message is unread.
        partner.sendText(roomId, "hi Ann")
        // The TAB extra opens the Chat tab directly.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("TAB", MainTabBar.Tab.CHAT)).setup().get()
        val chats = main.findViewById<RecyclerView>(R.id.chatmateList)
        // Waits for the message to be stored and for the first row to have a message text bound.
        idleUntil { messages().size == 1 && chats.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.message)?.text?.isNotEmpty() == true }
        // the server makes both members "Member": no room waits in the new list
        assertEquals(0, main.findViewById<RecyclerView>(R.id.newList).adapter!!.itemCount)
        val row = chats.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Bob" to "hi Ann", row.findViewById<TextView>(R.id.name).text.toString() to row.findViewById<TextView>(R.id.message).text.toString())
        // An unread last message is drawn with the adapter's mediumTypeface; assertSame compares
        // the instance itself.
        assertSame(ReflectionHelpers.getField<Typeface>(chats.adapter, "mediumTypeface"), row.findViewById<TextView>(R.id.message).typeface)

        // Clicking the row starts RoomActivity with the room_id and open_source extras, the latter
        // being "ChatList".
        row.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(listOf(RoomActivity::class.java.name, roomId, "ChatList"),
            listOf(opened.component!!.className, opened.getStringExtra("room_id"), opened.getStringExtra("open_source")))
    }

    @Test
    fun aRecycledChatRowBoundToARoomWithoutMessagesShowsNoMessage() {
        partner.sendText(roomId, "hi Ann")
        // A second room, with Dan, in which no one has written.
        roomWith(server.registerPartner("Dan", "Male", 31, "en"))
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("TAB", MainTabBar.Tab.CHAT)).setup().get()
        val chats = main.findViewById<RecyclerView>(R.id.chatmateList)
        val adapter = chats.adapter as ChatmateAdapter
        // Searches only the rows that are currently laid out, by their name text; it returns null
        // while a name has no bound row.
        fun row(name: String) = (0 until adapter.itemCount).mapNotNull { chats.findViewHolderForAdapterPosition(it) }
            .firstOrNull { it.itemView.findViewById<TextView>(R.id.name).text.toString() == name }
        idleUntil { messages().size == 1 && row("Bob")?.itemView?.findViewById<TextView>(R.id.message)?.text?.isNotEmpty() == true && row("Dan") != null }
        // Bob's row taken up again for Dan's room, as scrolling does
        val holder = row("Bob") as ChatmateAdapter.ChatmateViewHolder
        // Rebinding Bob's holder at Dan's position must clear everything that Bob's message left
        // behind: the text, the message icon and the medium typeface.
        adapter.onBindViewHolder(holder, chats.getChildAdapterPosition(row("Dan")!!.itemView))
        val message = holder.itemView.findViewById<TextView>(R.id.message)
        assertEquals("Dan" to "", holder.itemView.findViewById<TextView>(R.id.name).text.toString() to message.text.toString())
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.messageIcon).visibility)
        assertSame(ReflectionHelpers.getField<Typeface>(adapter, "regularTypeface"), message.typeface)
    }

    @Test
    fun theAcceptAlertShowsThePartnerAndOpensTheRoom() {
        // An alert intent of kind "alert_accept_single" for this room; idling lets the alert
        // fragment be added.
        val main = Robolectric.buildActivity(MainActivity::class.java, MainActivity.createAlertIntent(app, "alert_accept_single", roomId)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val alert = main.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.java.simpleName) as AlertDialogFragment
        val view = alert.view!!
        // The title is the format string filled with the partner's name.
        assertEquals(String.format(main.getString(R.string.dialog_accept_single_title), "Bob"), view.findViewById<TextView>(R.id.title).text.toString())
        view.findViewById<View>(R.id.sendAMessage).performClick()
        // Takes started activities one at a time until a RoomActivity intent turns up; if none
        // does, the sequence ends on null and first throws.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == RoomActivity::class.java.name }
        assertEquals(roomId to "MatchAcceptDialogButton", opened.getStringExtra("room_id") to opened.getStringExtra("open_source"))
    }

    @Test
    fun aClosedRoomNoLongerHearsThePartner() {
        // The room goes all the way to destroy before the partner writes.
        Robolectric.buildActivity(RoomActivity::class.java, RoomActivity.createIntent(app, roomId, "ChatList")).setup().pause().stop().destroy()
        // The service still stores the message, which the next wait checks.
        partner.sendText(roomId, "still there?")
        idleUntil { messages().size == 1 }
        // the room's listeners hear of it on the next turn of the main looper
        shadowOf(Looper.getMainLooper()).idle()
    }
}
