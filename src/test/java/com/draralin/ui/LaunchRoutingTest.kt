/*
 * Launches SplashActivity against a started backend and reads which activity it starts next. The
 * test launches once while signed out. It then registers and signs in through the splash
 * activity's userManager and launches again, so the second launch sees the stored sign-in.
 */
package com.draralin.ui

import android.os.Looper
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.json.user.api.RegisterUser
import com.draralin.ui.main.MainActivity
import com.draralin.ui.register.RegisterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The launcher, through the real application and its graph, routes by whether a user is signed in. */
@RunWith(AppTestRunner::class)
class LaunchRoutingTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    private fun launch(): Pair<SplashActivity, String?> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // nextStartedActivity is null when nothing was started, which makes the class name null
        // too.
        return splash to shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun launcherOpensRegisterWhenSignedOutAndMainWhenSignedIn() {
        val (splash, signedOut) = launch()
        assertEquals(RegisterActivity::class.java.name, signedOut)

        val user = RegisterUser("Ann", "Female", "US", "en", 25, "", MatchPreference(listOf("en"), "Male", 40, 18))
        val me = splash.userManager.registerUser(null, user).blockingFirst()
        val signIn = splash.userManager.signInWithToken(me.firebaseToken).test()
        // The sign-in only completes once the main looper is idled, so the looper runs before
        // assertComplete.
        shadowOf(Looper.getMainLooper()).idle()
        signIn.assertComplete()

        assertEquals(MainActivity::class.java.name, launch().second)
    }
}
