/*
 * Signs in, seeds the accepted languages in shared preferences, and opens the profile editor,
 * which must show the stored name, language and birthday. A photo goes through the chooser and
 * then the crop request. Robolectric runs neither screen, so the test answers both with results
 * and writes the crop's output file itself. It then waits until the avatar preview points under
 * filesDir. After the name, about text, birthday and language are edited, Update must finish the
 * activity at once. The server is then polled, because the changes and the photo arrive through
 * the job queue. The test finally checks each field the server holds, including the reordered
 * accept_languages.
 */
package com.draralin.ui.user.edit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.AppCompatSpinner
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.R
import com.draralin.model.SharedPreferencesStore
import com.draralin.ui.widgets.BirthdaySelector
import com.facebook.drawee.view.SimpleDraweeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

/** Signed in: the editor loads the stored profile, and Update sends the edits and a new photo to the server through the job queue. */
@RunWith(AppTestRunner::class)
class EditProfileJobTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Waits through AppTestRunner.idleUntil, with a limit of 15_000, until done returns true.
     */
    private fun idleUntil(done: () -> Boolean) = AppTestRunner.idleUntil(15_000, done)

    @Test
    fun updateSavesTheEditedProfileAndPhotoToTheServerAndCloses() {
        // The signed-in user is Ann, with en as her language; her birthday is taken from me.
        val me = AppTestRunner.signIn()
        // accepted languages besides my own (en), kept on the phone as a set, in no order
        SharedPreferencesStore(RuntimeEnvironment.getApplication()).putStringSet("pref_accept_languages", setOf("de", "ja", "en"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        val name = edit.findViewById<EditText>(R.id.name)
        val languages = edit.findViewById<AppCompatSpinner>(R.id.languages)
        val birthday = edit.findViewById<BirthdaySelector>(R.id.birthdaySelector)
        assertEquals("Ann", name.text.toString())
        // The spinner lists languages by display name, so the expected item is en's display name.
        assertEquals(Locale("en").displayLanguage, languages.selectedItem)
        assertEquals(me.birthday, birthday.getBirthday())

        // A photo from the chooser, cropped (the crop screen writes its output), then blurred for the preview.
        edit.findViewById<View>(R.id.cameraIcon).performClick()
        // Idling lets the click start the chooser, so that it is recorded as a started activity
        // for result.
        shadowOf(Looper.getMainLooper()).idle()
        val photo = File(edit.cacheDir, "picked.png")
        // A blank 64×64 PNG is the picked image.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val chooser = shadowOf(edit).nextStartedActivityForResult
        // Answering the chooser with the file URI makes the editor start a crop request that
        // carries an EXTRA_OUTPUT URI.
        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val crop = shadowOf(edit).nextStartedActivityForResult
        val cropped = crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        // The crop screen never runs here, so its output file is written before its result is
        // delivered.
        photo.copyTo(File(cropped.path), overwrite = true)
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped))
        val avatar = edit.findViewById<SimpleDraweeView>(R.id.avatar)
        // The preview is ready once the avatar's controller refers to a path under filesDir.
        idleUntil { avatar.controller.toString().contains(edit.filesDir.path) }

        name.setText("Annie")
        edit.findViewById<EditText>(R.id.about).setText("Jazz and tea")
        // The month counts from 1 here: (1990, 5, 1) is saved as "1990-05-01".
        birthday.setBirthday(1990, 5, 1)
        @Suppress("UNCHECKED_CAST")
        languages.setSelection((languages.adapter as ArrayAdapter<String>).getPosition(Locale("fr").displayLanguage))
        // Idling lets the spinner's selection reach the editor before Update reads the fields.
        shadowOf(Looper.getMainLooper()).idle()
        edit.findViewById<View>(R.id.update).performClick()
        // The activity closes at once, and the sending happens later, so the server is polled
        // below.
        assertTrue(edit.isFinishing)

        idleUntil { server.user(me.id).get("name").asString == "Annie" }
        val held = server.user(me.id)
        assertEquals("Annie", held.get("name").asString)
        assertEquals("1990-05-01", held.get("birthday").asString)
        assertEquals("fr", held.get("language").asString)
        assertEquals("Jazz and tea", held.get("profile_text").asString)
        // Starting from the accepted set {de, ja, en} with en as my language, choosing fr gives fr
        // first and the set {fr, de, ja}, so en drops out.
        assertEquals("fr", held.getAsJsonObject("match_preference").getAsJsonArray("accept_languages")[0].asString)
        assertEquals(setOf("fr", "de", "ja"), held.getAsJsonObject("match_preference").getAsJsonArray("accept_languages").map { it.asString }.toSet())
        // A JSON null here would mean no photo URL was saved.
        assertNotNull(held.get("profile_image_url").takeUnless { it.isJsonNull })
    }
}
