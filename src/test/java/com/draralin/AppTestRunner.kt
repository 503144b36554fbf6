package com.draralin

import android.os.Looper
import backend.BackendServer
import com.draralin.api.db.UserRecord
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.json.user.api.RegisterUser
import com.draralin.api.json.user.api.UserMe
import com.draralin.model.SharedPreferencesStore
import com.draralin.ui.SplashActivity
import com.facebook.internal.FacebookInitProvider
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric with the host's part of the start: SoLoader in test mode before the application
 * (and so Fresco) starts.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // Classes are loaded through the sandbox's loader so the flags change the copies the app
        // will use, not the runner's own.
        Class.forName("com.facebook.soloader.SoLoader", true, sandbox.robolectricClassLoader)
                .getMethod("setInTestMode").invoke(null)
        // A graph left by an earlier test is not this application's: startHost waits for the new one.
        Class.forName("com.draralin.DraralinApplication", true, sandbox.robolectricClassLoader)
                .getDeclaredField("appComponent").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps its roots from the first data folder it saw; each test has its own.
        (Class.forName("android.support.v4.content.FileProvider", true, sandbox.robolectricClassLoader)
                .getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // super runs last, so these resets are in place before the application is created.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    companion object {
        /**
         * The rest of the host's part, once the application exists: the backend replacement on
         * localhost with the settings that point the app at it, facebook-core's init provider (a
         * device starts it from the merged manifest; Robolectric starts no providers), and the wait
         * for the graph that the application builds in the background.
         */
        /** Runs the main looper until [value] gives something, for at most ten seconds. */
        fun <T> await(value: () -> T?): T {
            // The deadline uses the wall clock, not the looper's clock, so a stalled background
            // thread still ends the wait.
            val deadline = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                // The value is checked at least once, even if the deadline has already passed.
                value()?.let { return it }
                check(System.currentTimeMillis() < deadline) { "timed out" }
                // The pause lets background threads make progress between looper passes.
                Thread.sleep(20)
            }
        }

        /** Runs the main looper's clock forward until [done] or the time is up; says whether [done]. */
        fun idleUntil(timeoutMillis: Long, done: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (!done() && System.currentTimeMillis() < deadline) {
                // Each pass moves the looper clock 100 ms, so delayed posts fire even when nothing
                // is queued now.
                shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(20)
            }
            // Checked again so a done reached in the last pass still counts.
            return done()
        }

        fun startHost(): BackendServer {
            val server = BackendServer.start()
            server.install()
            // The app's clients share one pool across tests: idle connections to earlier tests'
            // servers go (each server has a port that no earlier one had).
            com.draralin.api.HttpClients.newBuilder().build().connectionPool().evictAll()
            Robolectric.setupContentProvider(FacebookInitProvider::class.java)
            val deadline = System.currentTimeMillis() + 10_000
            // Reading the graph throws until the application sets it; after ten seconds this
            // returns anyway, and a later use of the graph throws instead.
            while (runCatching { DraralinApplication.appComponent }.isFailure && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
            return server
        }

        /**
         * Signs a user in as the register screen leaves it: the user created on the server, what the
         * screen keeps in the preferences and Realm, and the Firebase sign-in with the server's token.
         */
        fun signIn(user: RegisterUser = RegisterUser("Ann", "Female", "US", "en", 25, "",
                MatchPreference(listOf("en"), "Male", 40, 18))): UserMe {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            shadowOf(splash).nextStartedActivity // its routing, made while still signed out
            // Blocks the test thread until the backend answers.
            val me = splash.userManager.registerUser(null, user).blockingFirst()
            SharedPreferencesStore(splash).apply {
                putString("draralin_api_token", me.apiToken)
                putString("draralin_firebase_token", me.firebaseToken)
                putString("user_id", me.userMe.id)
                putString("user_birthday", me.userMe.birthday)
                // Language and gender come from the request; the other values come from the
                // server's answer.
                putString("user_language", user.language)
                putString("user_gender", user.gender)
                putStringSet("pref_accept_languages", me.userMe.matchPreference.acceptLanguages.toSet())
                putString("pref_gender", me.userMe.matchPreference.gender)
                putInt("pref_age_max", me.userMe.matchPreference.ageMax)
                putInt("pref_age_min", me.userMe.matchPreference.ageMin)
            }
            splash.userManager.saveUser(UserRecord(me.userMe))
            // The subscription completes through the main looper, so it is idled before the
            // assertion.
            val signIn = splash.userManager.signInWithToken(me.firebaseToken).test()
            shadowOf(Looper.getMainLooper()).idle()
            signIn.assertComplete()
            // Finished so the splash does not stay alive into the test.
            splash.finish()
            return me.userMe
        }
    }
}
