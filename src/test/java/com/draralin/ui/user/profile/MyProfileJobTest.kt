/*
 * Signs in and, through the screen's own user manager, uploads a photo, an intro and "Hi there"
 * with a length of 5, then saves the result to the local database. Only after that is the activity
 * started, so the screen reads the new record. Every media file is reported as 5000 ms long, so
 * the intro can be played, paused, resumed and played to its end while the progress label is
 * checked. Last, the edit button must start EditProfileActivity.
 */
package com.draralin.ui.user.profile

import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.R
import com.draralin.api.db.UserRecord
import com.draralin.api.json.user.api.UpdateUser
import com.draralin.ui.user.edit.EditProfileActivity
import com.facebook.drawee.view.SimpleDraweeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.concurrent.TimeUnit

/** Signed in with a photo and an intro on the server: my profile shows them, plays and pauses the intro, and opens the editor. */
@RunWith(AppTestRunner::class)
class MyProfileJobTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    /** The player's progress ticks come from a real-time interval; the media player runs on the looper's clock. */
    private fun play(millis: Long) {
        // Each pass sleeps 60 ms of real time and then runs 100 ms of looper time; play(1500)
        // makes 15 passes.
        repeat((millis / 100).toInt()) {
            Thread.sleep(60)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun showsTheProfilePlaysAndPausesTheIntroAndOpensTheEditor() {
        val me = AppTestRunner.signIn()
        // Only created at this point, so the profile can be saved before the screen starts and
        // reads it.
        val controller = Robolectric.buildActivity(MyProfileActivity::class.java).create()
        val profile = controller.get()
        val users = profile.presenter.userManager
        // Writes a three-byte file of the given name into cacheDir and returns it.
        val file = { name: String -> File(profile.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) } }
        // blockingFirst waits for the server's reply; the intro length is 5f, matching the 5000 ms
        // duration given below.
        val updated = users.updateUser(me.id, file("photo.jpg"), file("intro.mp4"),
                UpdateUser(me.name, me.birthday, me.country, me.language, "Hi there", 5f, false, me.matchPreference)).blockingFirst()
        // Saved locally so the profile screen finds the uploaded URLs when it starts.
        users.saveUser(UserRecord(updated.userMe))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        controller.start().postCreate(null).resume().visible()

        // The age comes from the signed-in user's birthday.
        assertEquals("Ann, 25", profile.findViewById<TextView>(R.id.nameAndAge).text.toString())
        assertEquals("Hi there", profile.findViewById<TextView>(R.id.profileText).text.toString())
        for (id in listOf(R.id.userAvatar, R.id.avatarCover)) {
            // The avatar and the cover both load the thumbnail URL the server returned.
            assertTrue(profile.findViewById<SimpleDraweeView>(id).controller.toString().contains(updated.userMe.thumbnailUrl!!))
        }

        val bar = profile.findViewById<View>(R.id.roundedProgressBar)
        val progress = bar.findViewById<TextView>(R.id.progressText)
        assertEquals(profile.getString(R.string.intro), progress.text.toString())
        // The first click plays; 1.5 seconds in, the label reads 0:01.
        bar.findViewById<View>(R.id.container).performClick()
        play(1500)
        assertEquals("0:01", progress.text.toString())
        // The second click pauses, so a further 1.5 seconds leaves the label at 0:01.
        bar.findViewById<View>(R.id.container).performClick()
        play(1500)
        assertEquals("0:01", progress.text.toString())
        // The third click resumes; 4 seconds covers the remaining 3.5 of the 5-second clip, and at
        // the end the label goes back to the intro text.
        bar.findViewById<View>(R.id.container).performClick()
        play(4000)
        assertEquals(profile.getString(R.string.intro), progress.text.toString())

        profile.findViewById<View>(R.id.editProfile).performClick()
        assertEquals(EditProfileActivity::class.java.name, shadowOf(profile).nextStartedActivity.component?.className)
    }
}
