/*
 * Drives MatchListTour on a bare activity with four attached placeholder views as its targets. A
 * dynamic proxy stands in for AnalyticsManager and records the event names passed to track. The
 * test walks through one tour from start to completion. It then builds a second tour over the same
 * SharedPreferencesStore, which shows that completion is persisted rather than held in memory.
 */
package com.draralin.ui.match

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.FrameLayout
import com.draralin.analytics.AnalyticsManager
import com.draralin.model.SharedPreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

/**
 * The match-list tour stays pending until one run is completed; the stored start time keeps it
 * from coming back in a later list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MatchListTourTest {

    @Test
    fun tourIsPendingUntilCompletedAndStaysDoneForLaterLists() {
        // A real activity gives the target views a window to attach to, which a tour anchored on
        // views can need.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val preferences = SharedPreferencesStore(activity)
        val tracked = mutableListOf<String>()
        // The proxy implements every AnalyticsManager method by returning null; only calls named
        // track are captured, by their first argument.
        val analytics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsManager::class.java)) { _, method, args ->
            if (method.name == "track") tracked += args[0] as String
            null
        } as AnalyticsManager
        val root = FrameLayout(activity).also { activity.setContentView(it) }
        // Four plain views are added to the content root so they are attached and laid out before
        // startTour uses them.
        val views = List(4) { View(activity).also { root.addView(it) } }

        // A fresh preferences store has no stored start, so the tour begins pending.
        val tour = MatchListTour(activity, analytics, preferences)
        assertTrue(tour.isTourPending)
        tour.startTour("m1", false, views[0], views[1], views[2], views[3])
        assertTrue(tour.isTourActive)
        // Starting does not clear pending; only completion does.
        assertTrue(tour.isTourPending)

        tour.completeTour()
        assertFalse(tour.isTourActive)
        assertFalse(tour.isTourPending)
        // A new instance over the same store reads the persisted state and is not pending.
        assertFalse(MatchListTour(activity, analytics, preferences).isTourPending)
        // Over start and completion together, track is called exactly once, with this name.
        assertEquals(listOf("Match reply tour"), tracked)
    }
}
