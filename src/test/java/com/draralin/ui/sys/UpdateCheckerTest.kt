/*
 * Tests the dialog that UpdateChecker shows when the Firebase value at api/versions changes. The
 * API is a proxy whose calls all return an Observable that never emits, so only the Firebase
 * values matter. publish writes a new min and suggest, runs the main looper, and returns the
 * latest dialog only if it is still showing. The checks are: a min above the app's version gives a
 * non-cancelable force dialog, a higher suggest alone gives a cancelable one in its place, and
 * neither above it gives no dialog.
 */
package com.draralin.ui.sys

import android.app.Application
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.draralin.R
import com.draralin.api.DraralinApi
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckerTest {
    // The Play page never answers, so no release note and no newer-version callback come in.
    private val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DraralinApi::class.java)) { _, _, _ -> Observable.never<Any>() } as DraralinApi

    private fun publish(min: String, suggest: String): MaterialDialog? {
        FirebaseDatabase.getInstance().getReference("api/versions").setValue(mapOf("min" to min, "suggest" to suggest))
        shadowOf(Looper.getMainLooper()).idle()
        // takeIf drops a dialog that has been dismissed, so null means nothing is on screen.
        return (ShadowDialog.getLatestDialog() as MaterialDialog?)?.takeIf { it.isShowing }
    }

    @Test
    fun aMinimumAboveThisVersionForcesTheUpdateElseASuggestionOffersIt() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The server seeds api/versions before the app listens.
        FirebaseDatabase.getInstance().getReference("api/versions").setValue(mapOf("min" to "0.0.0", "suggest" to "0.0.0"))
        // Listening begins after the seed, so the first versions seen need no dialog.
        UpdateChecker(activity, api, FirebaseDatabase.getInstance()).checkForUpdates()

        // min 1.0.48 is above the current 1.0.47, the version VersionRulesTest pins, so the update
        // is forced.
        val force = publish("1.0.48", "1.0.49")!!
        assertFalse(shadowOf(force).isCancelable)
        assertEquals(activity.getString(R.string.force_update_dialog_title), force.titleView.text.toString())

        // With min 0.0.0 and suggest 1.0.48, the force dialog closes and a cancelable suggestion
        // takes its place.
        val suggest = publish("0.0.0", "1.0.48")!!
        assertFalse(force.isShowing)
        assertTrue(shadowOf(suggest).isCancelable)
        assertEquals(activity.getString(R.string.suggest_update_dialog_title), suggest.titleView.text.toString())

        // min 1.0.47 equals the current version rather than exceeding it, and suggest 1.0.0 is
        // lower, so no dialog is showing.
        assertEquals(null, publish("1.0.47", "1.0.0"))
    }
}
