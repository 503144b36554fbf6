/*
 * Runs the full app against a local backend to check what the inbox tab does when it resumes. The
 * realtime EventService writes stories into Realm, and the tests poll Realm through status() until
 * they appear. The match lifetime is changed between two createMatch calls so that one story is
 * overdue and one is live. Only then is MainActivity built, because its resume is what expires the
 * overdue story and starts the tour on the first row.
 */
package com.draralin.ui.match

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.EventService
import com.draralin.R
import com.draralin.api.db.match.MatchRecord
import com.draralin.ui.main.MainActivity
import com.draralin.ui.match.MatchJobSupport.await
import com.draralin.ui.match.MatchJobSupport.idle
import com.draralin.ui.match.reply.ReplyActivity
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The inbox rules: overdue stories expire when the tab resumes and show game over, the match-list
 * tour runs on the first row and its tap opens the reply tour, and the menu clears ended stories.
 */
@RunWith(AppTestRunner::class)
class MatchTabRulesTest {
    /**
     * Each test starts its own backend in setUp and stops it in tearDown.
     */
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * status is read while the Realm is still open, since a managed record cannot be read after
     * close; the result is null until the realtime path has stored the record.
     */
    private fun status(id: String) = Realm.getDefaultInstance().use { it.where(MatchRecord::class.java).equalTo("matchId", id).findFirst()?.status }

    @Test
    fun overdueStoriesExpireOnResumeAndTheTourRunsOnTheFirstRow() {
        val bob = server.registerPartner("Bob", "Male", 30, "en")
        AppTestRunner.signIn()
        // Creating EventService starts the realtime path that copies new stories into Realm.
        Robolectric.buildService(EventService::class.java).create()
        // With 1000 as the first rule, the 1100 ms sleep below leaves the first story overdue; the
        // second story is created under 3_600_000 and stays live.
        server.setMatchRules(1000, 3, 1)
        val overdue = bob.createMatch("en", "Female", 18, 40)
        await("the first story") { status(overdue) != null }
        Thread.sleep(1100)
        server.setMatchRules(3_600_000, 3, 1)
        val live = bob.createMatch("en", "Female", 18, 40)
        await("the second story") { status(live) != null }
        // While only the service runs, nothing expires the overdue story.
        assertEquals("Init", status(overdue))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await("the overdue story expired") { status(overdue) == "Expire" }
        // Lets the list rebind after the status change before its rows are read.
        idle()
        val inbox = main.findViewById<RecyclerView>(R.id.matchList)
        val rows = (0 until inbox.childCount).map { inbox.getChildAt(it) }
        // The live story is the first row with no game-over text; the expired one follows and
        // shows it.
        assertEquals(listOf(View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.gameOverText).visibility })

        val tab = main.supportFragmentManager.fragments.filterIsInstance<MatchFragment>().single()
        assertTrue(tab.matchListTour.isTourActive)
        rows[0].performClick()
        // Tapping the first row while the tour is active completes it.
        assertFalse(tab.matchListTour.isTourPending)
        val opened = shadowOf(main).nextStartedActivity
        // Opened from the tour, the reply screen gets the open_source MatchListTour instead of the
        // plain list source.
        assertEquals(ReplyActivity::class.java.name to "MatchListTour", opened.component!!.className to opened.getStringExtra("open_source"))

        main.findViewById<Toolbar>(R.id.matchesToolbar).menu.performIdentifierAction(R.id.clear_matches, 0)
        // Clearing removes only the expired story, so one row remains.
        await("the ended story cleared") { inbox.adapter!!.itemCount == 1 }
    }
}
