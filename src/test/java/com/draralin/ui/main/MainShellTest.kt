package com.draralin.ui.main

import android.os.Looper
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.R
import com.draralin.api.db.UserRecord
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.json.user.api.RegisterUser
import com.draralin.ui.SplashActivity
import com.draralin.ui.chat.ChatFragment
import com.draralin.ui.explore.ExploreFragment
import com.draralin.ui.match.MatchFragment
import com.draralin.model.SharedPreferencesStore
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

    private fun signIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val user = RegisterUser("Ann", "Female", "US", "en", 25, "", MatchPreference(listOf("en"), "Male", 40, 18))
        val me = splash.userManager.registerUser(null, user).blockingFirst()
        // What the register screen keeps once the server has answered.
        SharedPreferencesStore(splash).apply {
            putString2("user_id", me.userMe.id)
            putString2("user_birthday", me.userMe.birthday)
            putStringSet2("pref_accept_languages", me.userMe.matchPreference.acceptLanguages.toSet())
            putString2("pref_gender", me.userMe.matchPreference.gender)
            putInt2("pref_age_max", me.userMe.matchPreference.ageMax)
            putInt2("pref_age_min", me.userMe.matchPreference.ageMin)
        }
        splash.userManager.saveUser(UserRecord(me.userMe))
        val signIn = splash.userManager.signInWithToken(me.firebaseToken).test()
        idle()
        signIn.assertComplete()
    }

    @Test
    fun tabsSwapFragmentsWithTitleAndBackReturnsToPreviousTab() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        val tabs = listOf<Class<*>>(ExploreFragment::class.java, MatchFragment::class.java, ChatFragment::class.java)
        fun shows(type: Class<*>, title: Int) {
            idle()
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

        main.onBackPressed()
        shows(ChatFragment::class.java, R.string.chat)
        main.onBackPressed()
        shows(MatchFragment::class.java, R.string.match)
        main.onBackPressed()
        idle()
        assertTrue(main.isFinishing)
    }
}
