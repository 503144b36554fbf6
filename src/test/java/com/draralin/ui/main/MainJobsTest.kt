/*
 * Robolectric tests of what MainActivity starts and keeps up to date once signed in, each run
 * against a backend server started fresh for the test. Most tests sign in, open the activity
 * through start(), and, where realtime data is needed, run the EventService intent that the
 * activity asked for through runEventService. The server's answers arrive on other threads, so
 * await polls a condition, idling the main looper between tries, and fails after 15 s with the
 * name of what it waited for. The last idle in the destroy tests carries no assertion: those tests
 * fail only if the callbacks it runs throw.
 */
package com.draralin.ui.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.appyvet.materialrangebar.RangeBar
import com.draralin.AppTestRunner
import com.draralin.EventService
import com.draralin.R
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.json.competition.api.CreateCompetition
import com.draralin.api.json.match.AudioContent
import com.draralin.model.SharedPreferencesStore
import com.draralin.ui.user.profile.MyProfileActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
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
import java.time.Duration

/** Signed in, what the main screen starts and keeps up to date, against the backend replacement. */
@RunWith(AppTestRunner::class)
class MainJobsTest {
    private lateinit var server: BackendServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * done is checked before anything else, so a condition that already holds returns at once;
     * otherwise each round checks the deadline, sleeps 20 ms and idles the main looper.
     */
    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("waited for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
    }

    private fun start(): MainActivity {
        // setup() takes the activity through create, start and resume; the idle then runs the work
        // that those steps posted.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    /** The realtime path: the service that MainActivity asked for, run as the system would. */
    private fun runEventService(): EventService {
        // Takes started services until the EventService intent turns up; first throws if
        // MainActivity never asked for one.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == EventService::class.java.name }
        // The service is built with the activity's own intent, then created and started with flags
        // 0 and startId 1.
        return Robolectric.buildService(EventService::class.java, started).create().startCommand(0, 1).get()
    }

    @Test
    fun badgesFollowTheUnreadStoriesAndMessagesThatTheServerBrings() {
        AppTestRunner.signIn()
        val main = start()
        val events = runEventService()
        val matchBadge = main.findViewById<View>(R.id.matchUnreadBadge)
        val chatBadge = main.findViewById<View>(R.id.chatUnreadBadge)
        // Both badges start hidden.
        assertEquals(View.GONE to View.GONE, matchBadge.visibility to chatBadge.visibility)

        val partner = server.registerPartner("Bob", "Male", 30, "en")
        val matchId = partner.createMatch("en", "Female", 18, 40)
        // The partner's new story lights only the match badge.
        await("match badge") { matchBadge.visibility == View.VISIBLE }
        assertEquals(View.GONE, chatBadge.visibility)

        // My reply, accepted, opens a room where the partner writes.
        val audio = File(app.cacheDir, "reply.m4a").apply { writeBytes(byteArrayOf(1, 2)) }
        // The reply goes through the running service's competitionManager; blockingFirst waits for
        // the server's answer.
        val reply = events.competitionManager.createCompetition(audio, CreateCompetition(matchId, AudioContent(2f, "Audio"))).blockingFirst()
        // accept returns the room's id, in which the partner then writes "hi", and that unread
        // message lights the chat badge.
        partner.sendText(partner.accept(reply.competition.id), "hi")
        await("chat badge") { chatBadge.visibility == View.VISIBLE }
    }

    @Test
    fun onCreateSendsTheLocationOnceGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The last known network location, latitude 52.5 and longitude 13.4, is what the activity
        // reads once it starts.
        val location = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 52.5; longitude = 13.4 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
        val me = AppTestRunner.signIn()
        start()
        await("location sent") { server.location(me.id) != null }
        // The server keeps the point as [longitude, latitude], so the list reads [13.4, 52.5].
        assertEquals(listOf(13.4, 52.5), server.location(me.id)!!.toList())
    }

    @Test
    fun theDrawerSendsAChangedMatchPreferenceWhenItClosesAndOnlyThen() {
        val me = AppTestRunner.signIn()
        val main = start()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Opens and closes the drawer without animation, applying change while it is open; the
        // idle then runs whatever the close triggers.
        fun openAndClose(change: () -> Unit = {}) {
            drawer.openDrawer(GravityCompat.START, false)
            change()
            drawer.closeDrawer(GravityCompat.START, false)
            idle()
        }
        val sent = mutableListOf<Any?>()
        // Records every non-null value written under this user's update path in the Firebase
        // database.
        FirebaseDatabase.getInstance().getReference("user_update/user/${me.id}/updates/${me.id}").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { snapshot.value?.let { sent.add(it) } }
            override fun onCancelled(error: DatabaseError) {}
        })

        // An open and close with nothing changed must not send anything.
        openAndClose()
        openAndClose {
            main.findViewById<View>(R.id.genderContainer).performClick()
            val choices = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
            // Item 1 of the choice dialog gives the woman label that is asserted below.
            choices.listView.performItemClick(null, 1, 1)
            main.findViewById<RangeBar>(R.id.ageRangeBar).setRangePinsByValue(20f, 30f)
        }
        assertEquals(main.getString(R.string.woman) to "20-30",
                main.findViewById<TextView>(R.id.currentGender).text.toString() to main.findViewById<TextView>(R.id.currentAge).text.toString())
        val prefs = SharedPreferencesStore(app)
        // the job keeps what the server answers
        await("the server's answer") { listOf(prefs.getString("pref_gender"), prefs.getInt("pref_age_min"), prefs.getInt("pref_age_max")) == listOf("Female", 20, 30) }
        // A further unchanged close after the server has answered; the sleep and idle give any
        // send time to land before the count is checked.
        openAndClose()
        Thread.sleep(500)
        idle()
        // Exactly one value was recorded: the close that changed the preference.
        assertEquals(1, sent.size)
    }

    @Test
    fun eachDrawerRowAnswersARealTouch() {
        AppTestRunner.signIn()
        val main = start()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        /** A finger's tap at the middle of the row, dispatched through the window with the drawer open. */
        fun touch(id: Int) {
            // a row that closed the drawer lets it slide shut first (the slide moves as frames are drawn)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Draws the whole window into a bitmap, a frame for the drawer's slide to move on.
            main.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }
            drawer.openDrawer(GravityCompat.START, false)
            idle()
            val row = main.findViewById<View>(id)
            // The row's position in the window; the tap lands at its centre.
            val at = IntArray(2).also { row.getLocationInWindow(it) }
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // Down and up share one timestamp and metaState 0, sent through the decor view as
                // a real touch would be.
                main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + row.width / 2f, at[1] + row.height / 2f, 0))
            }
            idle()
        }
        // Gives the title of a MaterialDialog that is showing; with none, the null text becomes
        // the string "null".
        fun shownDialogTitle() = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }?.titleView?.text.toString()
        // The signed-in user's name and age, as the drawer header shows them.
        assertEquals("Ann, 25", main.findViewById<TextView>(R.id.nameAndAge).text.toString())

        touch(R.id.genderContainer)
        val choices = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertTrue(choices.isShowing)
        choices.dismiss()
        touch(R.id.ageRangeBar)
        // Touching the range bar leaves the default range, 18-44, as it was.
        assertEquals("18-44", main.findViewById<TextView>(R.id.currentAge).text.toString())
        touch(R.id.notification_settings)
        assertEquals(main.getString(R.string.notification_setting_btn), shownDialogTitle())
        ShadowDialog.getLatestDialog().dismiss()
        touch(R.id.feedback)
        // the started screens come newest first
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)
        touch(R.id.drawerTopContainer)
        // The header row opens the user's own profile.
        assertEquals(MyProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aClosedMainScreenNoLongerHearsTheStoriesAndRoomsThatArrive() {
        AppTestRunner.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // the Chat tab's lists listen too
        main.get().findViewById<View>(R.id.chatContainer).performClick()
        val events = runEventService()
        // The screen is destroyed before the partner posts and accepts.
        main.pause().stop().destroy()

        val partner = server.registerPartner("Bob", "Male", 30, "en")
        val matchId = partner.createMatch("en", "Female", 18, 40)
        val audio = File(app.cacheDir, "reply.m4a").apply { writeBytes(byteArrayOf(1, 2)) }
        val reply = events.competitionManager.createCompetition(audio, CreateCompetition(matchId, AudioContent(2f, "Audio"))).blockingFirst()
        val roomId = partner.accept(reply.competition.id)
        // Each poll opens a Realm and closes it through use, asking the service's roomManager for
        // the room.
        await("the room stored") { Realm.getDefaultInstance().use { events.roomManager.findRoom(it, roomId) != null } }
        idle()
    }

    @Test
    fun aStoryLinkStillWaitingWhenTheScreenClosesOpensNothing() {
        AppTestRunner.signIn()
        val matchId = server.registerPartner("Bob", "Male", 30, "en").createMatch("en", "Female", 18, 40)
        // Opened through a deep link to the story, before the story is stored locally.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).setData(Uri.parse("draralin://app/matches/$matchId"))).setup()
        idle()
        runEventService()
        // The screen is destroyed while the link still waits for the story to be stored.
        main.pause().stop().destroy()
        // Exactly one stored record for the story means the wait has ended.
        await("the story stored") { Realm.getDefaultInstance().use { it.where(MatchRecord::class.java).equalTo("matchId", matchId).count() == 1L } }
        idle()
    }

    @Test
    fun aNewerPlayVersionGivesTheSnackbarAndARequiredOneTheForcedDialogWithItsReleaseNote() {
        // The Play listing reports 1.0.48 with the note "Faster replies", so a newer version is
        // offered.
        server.setPlayStoreVersion("1.0.48", "Faster replies")
        AppTestRunner.signIn()
        val main = start()
        // The snackbar's text view exists only once the snackbar is shown.
        await("snackbar") { main.findViewById<TextView>(android.support.design.R.id.snackbar_text) != null }
        assertEquals(main.getString(R.string.new_version_snackbar_text), main.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString())

        // Once the API's versions change to ("1.0.48", "0.0.0"), a single idle brings up the
        // forced dialog.
        server.setApiVersions("1.0.48", "0.0.0")
        idle()
        val force = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(force.isShowing)
        assertEquals(main.getString(R.string.force_update_dialog_title), force.titleView.text.toString())
        // The failure message prints the dialog's actual content.
        assertTrue(force.contentView!!.text.toString(), force.contentView!!.text.contains("Faster replies"))
    }

    @Test
    fun notificationSettingsFromOLinkToTheSystemSettingsOfThisApp() {
        AppTestRunner.signIn()
        val main = start()
        main.findViewById<View>(R.id.notification_settings).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(main.getString(R.string.notification_setting_btn), dialog.titleView.text.toString())
        // The positive button starts the system screen for this app's notification settings.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        // The package is passed in the APP_PACKAGE extra.
        assertEquals(app.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    @Test
    fun withoutPlayServicesTheLibraryDialogAsksForThemAgainAfterAFailedFixAndCancelFinishes() {
        AppTestRunner.signIn()
        val main = start()
        // Robolectric has no Play services: an error that the user can resolve
        val gms = GoogleApiAvailability.getInstance()
        // The dialog asserted below is the one the library shows for this resolvable error.
        val result = gms.isGooglePlayServicesAvailable(main)
        assertTrue(result != ConnectionResult.SUCCESS && gms.isUserResolvableError(result))
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first is android.app.AlertDialog && first.isShowing)

        // Reports a cancelled result for request code 2321; the activity shows a fresh dialog
        // instead of finishing.
        shadowOf(main).callOnActivityResult(2321, Activity.RESULT_CANCELED, null)
        idle()
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again !== first && again is android.app.AlertDialog && again.isShowing)
        assertFalse(main.isFinishing)
        // Cancelling the second dialog finishes the activity.
        again.cancel()
        idle()
        assertTrue(main.isFinishing)
    }
}
