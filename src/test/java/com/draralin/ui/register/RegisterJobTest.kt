package com.draralin.ui.register

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.ViewFlipper
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.R
import com.draralin.api.db.UserRecord
import com.draralin.ui.register.record.IntroAudioActivity
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Signed out: the register wizard, step by step as a user goes, creates the user on the server and opens the intro. */
@RunWith(AppTestRunner::class)
class RegisterJobTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    @Test
    fun wizardRegistersTheUserAndOpensTheIntro() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val flipper = register.findViewById<ViewFlipper>(R.id.viewFlipper)
        register.findViewById<Button>(R.id.start).performClick()
        assertEquals(1, flipper.displayedChild)

        register.findViewById<RadioButton>(R.id.myGenderWoman).performClick()
        assertTrue(register.findViewById<Button>(R.id.genderNext).isEnabled)
        register.findViewById<Button>(R.id.genderNext).performClick()
        assertEquals(2, flipper.displayedChild)

        register.findViewById<EditText>(R.id.name).setText(" Ann ")
        register.findViewById<Button>(R.id.infoNext).performClick()
        assertEquals(3, flipper.displayedChild)
        register.findViewById<Button>(R.id.photoSkip).performClick()

        idleUntil { shadowOf(register).peekNextStartedActivity() != null }
        assertEquals(IntroAudioActivity::class.java.name, shadowOf(register).nextStartedActivity?.component?.className)

        val prefs = register.presenter.lzSharedPreference.get()
        val uid = prefs.getString("user_id")
        assertNotNull(prefs.getString("draralin_api_token"))
        Realm.getDefaultInstance().use { realm ->
            val user = realm.where(UserRecord::class.java).equalTo("id", uid).findFirst()!!
            assertEquals("Ann", user.name)
            assertEquals("Female", user.gender)
        }
        assertEquals("Male", prefs.getString("pref_gender"))

        val intro = Robolectric.buildActivity(IntroAudioActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        intro.findViewById<android.view.View>(R.id.skip).performClick()
        assertEquals(com.draralin.ui.main.MainActivity::class.java.name, shadowOf(intro).nextStartedActivity?.component?.className)
    }
}
