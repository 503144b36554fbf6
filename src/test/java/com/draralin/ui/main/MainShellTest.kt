/*
 * A Robolectric test of MainActivity's tab shell, run against a backend server started fresh for
 * the test: clicking a tab shows exactly one tab fragment with its title, and Back walks back
 * through the tabs that were opened, in reverse order, until the activity finishes.
 */
package com.draralin.ui.main

import android.os.Looper
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.R
import com.draralin.ui.chat.ChatFragment
import com.draralin.ui.explore.ExploreFragment
import com.draralin.ui.match.MatchFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Signed in, the main shell: the tabs swap their fragments with the title, and Back goes to the previous tab. */
@RunWith(AppTestRunner::class)
class MainShellTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tabsSwapFragmentsWithTitleAndBackReturnsToPreviousTab() {
        AppTestRunner.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        // Only these three fragment classes count as tabs; other fragments in the manager are
        // ignored.
        val tabs = listOf<Class<*>>(ExploreFragment::class.java, MatchFragment::class.java, ChatFragment::class.java)
        fun shows(type: Class<*>, title: Int) {
            idle()
            // Exactly one tab fragment may be visible, and the activity title must match it.
            val visible = main.supportFragmentManager.fragments.filter { it.isVisible && it.javaClass in tabs }
            assertEquals(listOf(type), visible.map { it.javaClass })
            assertEquals(main.getString(title), main.title)
        }
        // No tab extra: the Match tab opens.
        shows(MatchFragment::class.java, R.string.match)
        main.findViewById<android.view.View>(R.id.chatContainer).performClick()
        shows(ChatFragment::class.java, R.string.chat)
        main.findViewById<android.view.View>(R.id.exploreContainer).performClick()
        shows(ExploreFragment::class.java, R.string.explore)

        // Back from Explore returns to Chat, then to Match; Back on the first tab finishes the
        // activity.
        main.onBackPressed()
        shows(ChatFragment::class.java, R.string.chat)
        main.onBackPressed()
        shows(MatchFragment::class.java, R.string.match)
        main.onBackPressed()
        idle()
        assertTrue(main.isFinishing)
    }
}
