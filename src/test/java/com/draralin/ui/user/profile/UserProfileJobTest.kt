/*
 * Registers a partner and sets their birthday, about text and location through the backend's API,
 * then sets my location close by. The partner's story is fetched with the real match repository,
 * whose update handler is a proxy that does nothing, and the senders are saved to Realm. The
 * partner's profile screen, opened by id, must show exactly what the server held. Because the
 * partner has no intro, the play bar must be off and show its not-set text. Close must finish the
 * activity.
 */
package com.draralin.ui.user.profile

import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.R
import com.draralin.api.ApiServiceFactory
import com.draralin.api.db.UserRecord
import com.draralin.api.match.MatchRepositoryImpl
import com.draralin.api.user.UserRepositoryImpl
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.SharedPreferencesStore
import com.google.gson.Gson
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
import java.lang.reflect.Proxy

/** Signed in, with another user's story fetched from the server: their profile shows what the server holds. */
@RunWith(AppTestRunner::class)
class UserProfileJobTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun showsTheOtherUsersProfileWithoutAnIntroAndCloses() {
        val me = AppTestRunner.signIn()
        val partner = server.registerPartner("Bob", "Male", 30, "en")
        // An August 1 birthday gives Leo in the age line checked below.
        partner.call("PATCH", "users/${partner.id}", null, """{"birthday":"1996-08-01","profile_text":"Jazz and tea"}""", "data")
        partner.call("PUT", "users/${partner.id}/location", null, """{"longitude":121.5,"latitude":25.0}""", null)
        val app = RuntimeEnvironment.getApplication()
        // The same API service as the app, pointed at the local backend's base URL.
        val api = ApiServiceFactory.createApiService(SharedPreferencesStore(app), server.baseUrl())
        val users = UserRepositoryImpl(api, Gson())
        users.updateLocation(me.id, 121.5, 25.1).blockingFirst()
        // Every UpdateHandler call returns null and does nothing.
        val handler = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UpdateHandler::class.java)) { _, _, _ -> null } as UpdateHandler
        // fetchMatchUsers yields a pair; only its second part, the senders keyed by id, is kept.
        val (_, senders) = MatchRepositoryImpl(api, handler, Gson()).fetchMatchUsers(listOf(partner.createMatch("en", "Female", 18, 40))).blockingFirst()
        // Saving the senders lets the profile screen read the partner from Realm.
        users.saveUsers(senders.values.map { UserRecord(it) })

        // The screen is opened with an intent that carries the partner's id.
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.newIntent(app, partner.id)).setup().get()
        // Idling lets the screen finish loading the partner before the fields are read.
        shadowOf(Looper.getMainLooper()).idle()
        fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()
        assertEquals("Bob", text(R.id.name))
        assertEquals("30, Leo", text(R.id.ageWithHoroscope))
        assertEquals("Taiwan / 11.1 KM", text(R.id.distance))
        assertEquals("Jazz and tea", text(R.id.profileText))
        val intro = profile.findViewById<View>(R.id.roundedProgressBar)
        // With no intro set, the play bar is disabled and shows the not-set text.
        assertFalse(intro.isEnabled)
        assertEquals(profile.getString(R.string.intro_not_set_for_play_btn), intro.findViewById<TextView>(R.id.progressText).text.toString())

        profile.findViewById<View>(R.id.close).performClick()
        assertTrue(profile.isFinishing)
    }
}
