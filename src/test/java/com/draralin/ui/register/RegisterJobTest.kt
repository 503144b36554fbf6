/*
 * Runs the signed-out register wizard against the local backend. toPhotoStep clicks through the
 * ViewFlipper's first steps and checks the child index after each one. pickCroppedPhoto plays both
 * the system chooser and the crop screen by feeding their results back to RegisterActivity. The
 * success test then checks the started intro screen, the stored token and user record, and the
 * uploaded avatar. The refusal test makes the server refuse, skips the photo, and expects only the
 * error dialog.
 */
package com.draralin.ui.register

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ViewFlipper
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.R
import com.draralin.api.db.UserRecord
import com.draralin.ui.register.record.IntroAudioActivity
import com.soundcloud.android.crop.CropImageActivity
import io.realm.Realm
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Signed out: the register wizard, step by step as a user goes, with a photo, creates the user on the server and opens the intro. */
@RunWith(AppTestRunner::class)
class RegisterJobTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls with a 30-second limit.
     */
    private fun idleUntil(done: () -> Boolean) = AppTestRunner.idleUntil(30_000, done)

    /** The camera icon, its permissions, a document picked, cropped square on the crop screen, then blurred. */
    private fun pickCroppedPhoto(register: RegisterActivity) {
        val picked = File(register.cacheDir, "picked.png")
        // The 120 × 80 picture is not square, so the crop step has work to do.
        picked.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(register.application).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        register.findViewById<View>(R.id.cameraIcon).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping the camera icon starts a chooser for a result; it is answered with the picked
        // file's URI.
        val chooser = shadowOf(register).nextStartedActivityForResult.intent
        shadowOf(register).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val cropRequest = shadowOf(register).nextStartedActivityForResult.intent
        // The crop request asks for a 1:1 aspect.
        assertEquals(listOf(1, 1), listOf(cropRequest.getIntExtra("aspect_x", 0), cropRequest.getIntExtra("aspect_y", 0)))
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest).setup().get()
        // Done counts once the crop area is set on the loaded image, in the background: tap until the screen saves and closes.
        val done = crop.findViewById<View>(com.soundcloud.android.crop.R.id.btn_done)
        // The condition is false until the crop screen finishes; before that, each poll taps Done
        // and the && false keeps polling, and once finishing is true the || skips the tap.
        idleUntil { crop.isFinishing || (done.performClick() && false) }
        // Hands the crop screen's result back to the register screen as if it had returned.
        shadowOf(register).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idleUntil { register.findViewById<View>(R.id.photoSave).visibility == View.VISIBLE }
        // Takes the chooser and the crop screen off the started list: what the wizard starts next comes first.
        while (shadowOf(register).nextStartedActivity != null) continue
    }

    /** Start, gender and interests, name: the photo step. */
    private fun toPhotoStep(): RegisterActivity {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val flipper = register.findViewById<ViewFlipper>(R.id.viewFlipper)
        register.findViewById<Button>(R.id.start).performClick()
        // The start button moves the flipper from child 0 to 1.
        assertEquals(1, flipper.displayedChild)

        register.findViewById<RadioButton>(R.id.myGenderWoman).performClick()
        assertTrue(register.findViewById<Button>(R.id.genderNext).isEnabled)
        register.findViewById<Button>(R.id.genderNext).performClick()
        assertEquals(2, flipper.displayedChild)

        // The spaces around the name are dropped before saving, as the stored name shows.
        register.findViewById<EditText>(R.id.name).setText(" Ann ")
        register.findViewById<Button>(R.id.infoNext).performClick()
        assertEquals(3, flipper.displayedChild)
        return register
    }

    @Test
    fun wizardRegistersTheUserAndOpensTheIntro() {
        val register = toPhotoStep()
        pickCroppedPhoto(register)
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.photoSave).visibility)
        register.findViewById<Button>(R.id.photoSave).performClick()

        // Waits for an activity to be started without removing it from the list.
        idleUntil { shadowOf(register).peekNextStartedActivity() != null }
        assertEquals(IntroAudioActivity::class.java.name, shadowOf(register).nextStartedActivity?.component?.className)

        // Reads the preferences object the presenter holds.
        val prefs = register.presenter.lzSharedPreference.get()
        val uid = prefs.getString("user_id")
        assertNotNull(prefs.getString("draralin_api_token"))
        Realm.getDefaultInstance().use { realm ->
            val user = realm.where(UserRecord::class.java).equalTo("id", uid).findFirst()!!
            // The user record is stored locally with the trimmed name and the chosen gender.
            assertEquals("Ann", user.name)
            assertEquals("Female", user.gender)
        }
        // The blurred photo goes up through the job queue; the record takes the server's answer.
        val photo = ReflectionHelpers.getField<File>(register.presenter, "photoFile")
        fun avatarUrl() = Realm.getDefaultInstance().use { it.where(UserRecord::class.java).equalTo("id", uid).findFirst()?.avatarUrl }
        idleUntil { avatarUrl() != null }
        assertArrayEquals(photo.readBytes(), OkHttpClient().newCall(Request.Builder().url(avatarUrl()!!).build()).execute().body()!!.bytes())
        // A user registered as a woman is stored with pref_gender Male.
        assertEquals("Male", prefs.getString("pref_gender"))

        val intro = Robolectric.buildActivity(IntroAudioActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Skipping the intro opens MainActivity.
        intro.findViewById<android.view.View>(R.id.skip).performClick()
        assertEquals(com.draralin.ui.main.MainActivity::class.java.name, shadowOf(intro).nextStartedActivity?.component?.className)
    }

    @Test
    fun anErrorFromTheServerShowsTheErrorDialog() {
        val register = toPhotoStep()
        // The refusal is set before the skip, so the registration request gets this status, code
        // and message.
        server.refuse(403, 4030, "registration closed")
        register.findViewById<Button>(R.id.photoSkip).performClick()
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog's text is the message followed by the error and status codes.
        assertEquals(register.getString(R.string.API_UNHANDLED_ERROR, "registration closed - errorCode:4030 statusCode:403"),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The ending view stays hidden and nothing is started after a refusal.
        assertEquals(View.GONE, register.findViewById<View>(R.id.endingView).visibility)
        assertNull(shadowOf(register).peekNextStartedActivity())
    }
}
