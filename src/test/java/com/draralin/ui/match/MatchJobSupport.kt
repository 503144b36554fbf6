package com.draralin.ui.match

import android.animation.ValueAnimator
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.draralin.R
import com.draralin.ui.audio.AudioRecorderFragment
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

/** What the story and reply job tests share: the recorder, the players and the waits on the realtime path. */
object MatchJobSupport {

    /** Every clip the players open lasts three seconds; the wave animates in no time (else idle() spins on it). */
    fun setUpMedia() {
        // Every clip lasts 3000 ms and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // setDurationScale is hidden API, so it is called by reflection. A scale of 0 makes every
        // animator end at once.
        ReflectionHelpers.callStaticMethod<Any>(ValueAnimator::class.java, "setDurationScale",
            ClassParameter.from(Float::class.javaPrimitiveType, 0f))
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due. With 0 it runs only the
     * tasks due now.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds (events, jobs and HTTP run on other threads). */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Records a clip on the recorder the activity shows, as a user does: tap, speak, tap. Robolectric's
     * MediaRecorder writes no file, so the clip is put where the recorder's output path points.
     */
    fun recordClip(activity: FragmentActivity, seconds: Long = 6) {
        // single() throws unless the activity holds exactly one recorder.
        val recorder = activity.supportFragmentManager.fragments.filterIsInstance<AudioRecorderFragment>().single()
        val record = recorder.view!!.findViewById<View>(R.id.record)
        record.performClick()
        Thread.sleep(600) // past the record button's 500 ms throttle
        // Advancing the clock by the clip length (6 s by default) makes the recording last that
        // long.
        idle(seconds * 1000)
        // The file is written before the second tap, so stopping finds content at the path held in
        // the presenter's private recordingPath.
        File(ReflectionHelpers.getField<String>(recorder.presenter, "recordingPath")).writeBytes(byteArrayOf(1, 2, 3))
        record.performClick()
        idle()
    }

    /** True when a view under root shows the text (snackbars, rows). */
    fun shows(root: View, text: String): Boolean = when (root) {
        is TextView -> root.text.toString() == text && root.isShown
        is ViewGroup -> (0 until root.childCount).any { shows(root.getChildAt(it), text) }
        else -> false
    }
}
