/*
 * Runs the intro-recording screen right after sign-in, with a partner already registered on the
 * local backend, and checks both places the clip ends up. A first click starts recording, and the
 * looper is run past some seconds of recording. A known clip is then written to the recorder's
 * output path, and a second click stops the recording and sends it. The test waits for
 * MainActivity to be started. It then downloads the partner's single inbox story and my stored
 * intro URL from Realm, and compares each with the clip byte for byte.
 */
package com.draralin.ui.register.record

import android.Manifest
import android.animation.ValueAnimator
import android.media.MediaRecorder
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.R
import com.draralin.api.db.UserRecord
import com.draralin.ui.audio.AudioRecorderFragment
import com.draralin.ui.main.MainActivity
import io.realm.Realm
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

/** Signed up a moment ago: the first voice intro, recorded and sent, becomes the profile's intro and the first story. */
@RunWith(AppTestRunner::class)
class IntroAudioJobTest {
    /**
     * Started before each test and stopped after it, so no server state carries between tests.
     */
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
        // With the permission granted up front, recording starts without any permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The wave keeps animating while recording; Robolectric's synchronous vsync would spin on it.
        ReflectionHelpers.callStaticMethod<Any>(ValueAnimator::class.java, "setDurationScale",
            ClassParameter.from(Float::class.javaPrimitiveType, 0f))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due on the
     * way.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Waits through AppTestRunner.idleUntil, with a limit of 10_000, until done returns true.
     */
    private fun idleUntil(done: () -> Boolean) = AppTestRunner.idleUntil(10_000, done)

    @Test
    fun recordedIntroBecomesTheProfileIntroAndTheFirstStory() {
        // The partner exists so that the sent intro has an inbox to land in as a story.
        val partner = server.registerPartner("Bob", "Male", 30, "en")
        val me = AppTestRunner.signIn()
        val intro = Robolectric.buildActivity(IntroAudioActivity::class.java).setup().get()
        // idleFor(0) runs the tasks posted during setup without moving the clock.
        idleFor(0)
        val record = intro.findViewById<View>(R.id.record)
        record.performClick()
        // Real time passes as well as looper time; the looper then runs six seconds of recording.
        Thread.sleep(600)
        idleFor(6_000)

        // The microphone writes where the recorder was told to; Robolectric's recorder writes nothing.
        val recorder = intro.supportFragmentManager.fragments.filterIsInstance<AudioRecorderFragment>().single().presenter.audioRecorder
        val clip = File(shadowOf(ReflectionHelpers.getField<MediaRecorder>(recorder, "recorder")).outputPath)
        // Any bytes would do here, because they are only compared with the downloads.
        val bytes = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112, 109, 112, 52, 50)
        clip.writeBytes(bytes)
        // The second click ends the recording and starts the upload that leads to MainActivity.
        record.performClick()

        idleUntil { shadowOf(intro).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)

        val http = OkHttpClient()
        fun download(url: String) = http.newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()
        // single() fails unless the partner's inbox holds exactly one entry, and that entry must
        // come from me.
        val story = partner.call("GET", "matches/inboxes", null, null, null).getAsJsonArray("data").single().asJsonObject
        assertEquals(me.id, story.get("from").asString)
        assertArrayEquals(bytes, download(story.getAsJsonObject("content").get("audio_url").asString))

        // Reads my user row from the default Realm and closes the instance afterwards; the result
        // stays null until an intro URL has been stored locally.
        fun intro() = Realm.getDefaultInstance().use { it.where(UserRecord::class.java).equalTo("id", me.id).findFirst()?.audioUrl }
        // The local record is filled in asynchronously, so it is polled rather than read once.
        idleUntil { intro() != null }
        assertArrayEquals(bytes, download(intro()!!))
    }
}
