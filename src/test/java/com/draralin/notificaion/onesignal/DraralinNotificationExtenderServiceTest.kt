/*
 * Runs OneSignal's push delivery under Robolectric to see whether the app's extender service lets
 * a push be displayed. The shown helper initialises OneSignal, delivers a push with the given
 * data, idles the main looper and reads the shown flag. The less_competition push depends on the
 * default locale, so the starting locale is saved when the test instance is built and restored
 * after each test.
 */
package com.draralin.notificaion.onesignal

import android.app.Application
import android.os.Looper
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

/** The extender service the manifest registers decides, per push, whether it is displayed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DraralinNotificationExtenderServiceTest {
    private val locale = Locale.getDefault()
    private val lessCompetition = JSONObject().put("type", "system").put("sub_type", "less_competition")

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun shown(data: JSONObject): Boolean {
        OneSignal.startInit(RuntimeEnvironment.getApplication()).init()
        val notification = OneSignal.deliverPush("title", "body", data)
        shadowOf(Looper.getMainLooper()).idle()
        return notification.shown
    }

    @Test
    fun lessCompetitionPushIsShownOnlyOnChineseDevices() {
        Locale.setDefault(Locale.ENGLISH)
        assertFalse(shown(lessCompetition))
        // The same push is shown after switching to Chinese, so the decision is made from the
        // locale at the time of delivery.
        Locale.setDefault(Locale.CHINESE)
        assertTrue(shown(lessCompetition))
    }

    @Test
    fun otherPushesAreShownWhileTheAppIsInTheBackground() {
        assertTrue(shown(JSONObject().put("type", "accept").put("sub_type", "accept_single")))
    }
}
