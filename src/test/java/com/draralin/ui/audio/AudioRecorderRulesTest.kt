/*
 * Opens IntroAudioActivity against a started backend as user "me". The user row is stored,
 * recording permission is granted and animations are scaled to zero first. The first test taps the
 * record button to start and then stop a short clip, checks the too-short dialog, and checks that
 * confirming it hides skip. The second test draws a WaveView onto a canvas that only records the
 * height of each path drawn.
 */
package com.draralin.ui.audio

import android.Manifest
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.draralin.AppTestRunner
import com.draralin.R
import com.draralin.api.db.UserRecord
import com.draralin.model.SharedPreferencesStore
import com.draralin.ui.register.record.IntroAudioActivity
import com.draralin.ui.widgets.WaveView
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** The recorder in confirm mode (the first intro): a clip under 5 s asks to retry, and a retry starts over. */
@RunWith(AppTestRunner::class)
class AudioRecorderRulesTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
        val app = RuntimeEnvironment.getApplication()
        // The user_id "me" and a UserRecord with the same id are written before any activity is
        // built.
        SharedPreferencesStore(app).putString("user_id", "me")
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.copyToRealmOrUpdate(UserRecord().apply { id = "me"; name = "Ann"; gender = "Female" }) }
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The wave keeps animating while recording; Robolectric's synchronous vsync would spin on it.
        ReflectionHelpers.callStaticMethod<Any>(ValueAnimator::class.java, "setDurationScale",
            ClassParameter.from(Float::class.javaPrimitiveType, 0f))
    }

    @After
    fun tearDown() = server.stop()

    /** Past the record button's 500 ms throttle, with the main looper run over the same time. */
    private fun tap(view: View) {
        view.performClick()
        // 600 ms is 100 ms past the 500 ms throttle, counted both in real time and in looper time.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    @Test
    fun aClipUnderFiveSecondsAsksToRetryAndRetryingStartsOver() {
        val activity = Robolectric.buildActivity(IntroAudioActivity::class.java).setup().get()
        val record = activity.findViewById<View>(R.id.record)
        // The first tap starts recording, which shows the wave, the dialog container and the skip
        // button.
        tap(record)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.waveView).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dialogContainer).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.skip).visibility)

        // The second tap, about 600 ms later, stops a clip far under 5 s, so the too-short dialog
        // is the latest one shown.
        tap(record)
        val tooShort = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(activity.getString(R.string.record_send_too_short_confirm_title), tooShort.titleView.text.toString())
        // Clicking the positive action is the retry, and after it skip is GONE.
        tooShort.getActionButton(DialogAction.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.skip).visibility)
    }

    @Test
    fun theWaveDrawsEachOfItsLinesAlone() {
        val heights = mutableListOf<Float>()
        // A Canvas subclass that records the bounding-box height of each drawPath call instead of
        // drawing it.
        val canvas = object : Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)) {
            override fun drawPath(path: Path, paint: Paint) {
                heights += RectF().also { path.computeBounds(it, true) }.height()
            }
        }
        WaveView(RuntimeEnvironment.getApplication()).draw(canvas)
        // the lines shrink from the first: each path holds its own line only
        assertEquals(5, heights.size)
        // Only the first three heights are compared; on failure the message prints the whole list.
        assertTrue("$heights", heights[1] < heights[0] && heights[2] < heights[1])
    }
}
