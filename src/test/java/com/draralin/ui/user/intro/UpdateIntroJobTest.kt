package com.draralin.ui.user.intro

import android.Manifest
import android.animation.ValueAnimator
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.R
import com.draralin.ui.audio.AudioRecorderFragment
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.util.concurrent.TimeUnit

/** Signed in: a new intro recorded on the re-record screen goes to the server, and the screen closes. */
@RunWith(AppTestRunner::class)
class UpdateIntroJobTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The wave keeps animating while recording; Robolectric's synchronous vsync would spin on it.
        ReflectionHelpers.callStaticMethod<Any>(ValueAnimator::class.java, "setDurationScale",
            ClassParameter.from(Float::class.javaPrimitiveType, 0f))
    }

    @After
    fun tearDown() = server.stop()

    /** Past the record button's 500 ms throttle, with the main looper run over the same time. */
    private fun tap(view: View, millis: Long = 600) {
        view.performClick()
        // Sleeps a fixed 600 ms of real time whatever millis is; millis only advances the looper.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)
    }

    @Test
    fun aNewIntroIsSentToTheServerAndTheScreenCloses() {
        val me = AppTestRunner.signIn()
        val intro = Robolectric.buildActivity(UpdateIntroActivity::class.java).setup().get()
        val record = intro.findViewById<View>(R.id.record)
        // Recording runs for 3 s of looper time, which is the length checked at the end.
        tap(record, 3000)
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.hint).visibility)
        // Robolectric's recorder writes nothing: the clip is written where the recorder was pointed.
        val recorder = intro.supportFragmentManager.fragments.filterIsInstance<AudioRecorderFragment>().single()
        val clip = byteArrayOf(4, 5, 6, 7)
        // The file is written at the presenter's recordingPath, read by field name, so a renamed
        // field breaks this.
        File(ReflectionHelpers.getField<String>(recorder.presenter, "recordingPath")).writeBytes(clip)

        tap(record)
        // Polls for up to 15 s, moving the looper forward 100 ms at a time until the upload lands.
        val deadline = System.currentTimeMillis() + 15_000
        while (server.user(me.id).get("profile_audio_url").isJsonNull && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        assertTrue(intro.isFinishing)
        val held = server.user(me.id)
        // About 3 s, within half a second either way.
        assertEquals(3f, held.get("profile_audio_length").asFloat, 0.5f)
        // The server serves back exactly the bytes written for the clip.
        assertArrayEquals(clip, OkHttpClient().newCall(Request.Builder().url(held.get("profile_audio_url").asString).build())
                .execute().body()!!.bytes())
    }
}
