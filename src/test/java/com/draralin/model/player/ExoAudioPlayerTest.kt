/*
 * Plays media through ExoAudioPlayer under Robolectric. Before play is called, ShadowMediaPlayer
 * is given either media info or an exception for the URI's data source. Each test starts playback,
 * then advances the main looper to collect listener callbacks. The first test checks that
 * completion is reported once and that the position reads -1 afterwards. The second test checks
 * how a failing source is reported.
 */
package com.draralin.model.player

import android.app.Application
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.OkHttpClient
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExoAudioPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("http://localhost/voice.mp4")
    private val player = ExoAudioPlayer(context, OkHttpClient())

    @Test
    fun playsToTheEndThenReportsCompletionAndReleases() {
        // MediaInfo(1000, 0) describes a 1000 ms clip with no preparation delay, so idling for
        // 1100 ms runs past its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        var completions = 0
        player.setProgressListener(object : AudioPlayer.ProgressListener {
            override fun onProgress(progress: Float) {}
            override fun onCompletion() { completions++ }
        })
        player.play(uri, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(1, completions)
        // After completion the position reads -1, which the test takes as the released state.
        assertEquals(-1L, player.position)
    }

    @Test
    fun anUnreachableSourceIsANetworkError() {
        // An IOException registered for the data source surfaces as NETWORK_ERROR, reported
        // exactly once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, uri), IOException("connection refused"))
        val errors = mutableListOf<AudioPlayer.ErrorType>()
        player.play(uri, object : AudioPlayer.ErrorListener {
            override fun onError(errorType: AudioPlayer.ErrorType) { errors += errorType }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AudioPlayer.ErrorType.NETWORK_ERROR), errors)
    }
}
