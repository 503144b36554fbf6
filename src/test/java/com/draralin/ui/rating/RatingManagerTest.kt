/*
 * Checks RatingManager's rules over a SharedPreferencesStore seeded with a user id, using a no-op
 * analytics proxy and the default Firebase database. The first test writes the stored show time,
 * version, rating and opt-out, one at a time, and asks a fresh manager each time whether to show.
 * The second test feeds message and room counts to checkAndShow on an activity-backed manager. It
 * then confirms that the dialog appears and that the show is written back to the same preferences,
 * which turns shouldShow off.
 */
package com.draralin.ui.rating

import android.app.Application
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import com.codemybrainsout.ratingdialog.RatingDialog
import com.draralin.analytics.AnalyticsManager
import com.draralin.model.SharedPreferencesStore
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RatingManagerTest {
    /**
     * JUnit builds a new instance per test, so each test starts from this store with only user_id
     * set.
     */
    private val prefs = SharedPreferencesStore(RuntimeEnvironment.getApplication()).apply { putString("user_id", "u1") }
    private val analytics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsManager::class.java)) { _, _, _ -> null } as AnalyticsManager
    /**
     * One day in ms: 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * Each call builds a new manager, so it reads the preferences as they stand; a dialog needs an
     * activity context, which the second test passes.
     */
    private fun manager(context: android.content.Context = RuntimeEnvironment.getApplication()) =
        RatingManager(context, prefs, FirebaseDatabase.getInstance(), analytics)

    @Test
    fun afterTheFirstShowItComesBackOnlyForANewerVersionAfterOneWeekUnratedOrTwoRated() {
        // With nothing stored, the dialog is due.
        assertTrue(manager().shouldShow())
        prefs.putLong("rating_dialog_shown_since", System.currentTimeMillis() - 10 * day)
        prefs.putString("rating_dialog_shown_version", "1.0.47")
        // Ten days after a show at 1.0.47, the version checkAndShow records below, the dialog is
        // not due again.
        assertFalse(manager().shouldShow())
        prefs.putString("rating_dialog_shown_version", "1.0.46")
        // Shown at the older 1.0.46 and unrated, ten days is past the one-week wait.
        assertTrue(manager().shouldShow())
        prefs.putInt("rating_dialog_rating", 4)
        // A stored rating of 4 raises the wait to two weeks, so ten days is too soon.
        assertFalse(manager().shouldShow())
        prefs.putLong("rating_dialog_shown_since", System.currentTimeMillis() - 15 * day)
        // Fifteen days passes the two-week wait.
        assertTrue(manager().shouldShow())
        prefs.putBoolean("rating_dialog_no_need_show_again", true)
        // The opt-out flag wins over every time and version rule.
        assertFalse(manager().shouldShow())
    }

    @Test
    fun itShowsOnceTenMoreMessagesWereSentThanRoomsJoinedAndRecordsTheShow() {
        val rating = manager(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        // 19 − 10 is 9, one short of the required gap of 10, so no dialog is ever created.
        rating.checkAndShow(19, 10)
        assertNull(ShadowDialog.getLatestDialog())

        rating.checkAndShow(20, 10)
        // Idles the main looper so the posted show runs before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is RatingDialog && dialog.isShowing)
        // Showing stores the version, so the manager at once reports not due.
        assertEquals("1.0.47", prefs.getString("rating_dialog_shown_version"))
        assertFalse(rating.shouldShow())
    }
}
