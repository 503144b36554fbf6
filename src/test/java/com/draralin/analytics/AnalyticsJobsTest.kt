/*
 * Checks that one event tracked through the app's analytics manager shows up in the captured logs
 * of each tracker library, carrying the A/B test defaults and one more super property. The test
 * raises the log output of the served libraries, takes the manager from the dependency graph, and
 * builds the A/B manager over that same instance. It then waits for a default to arrive as a super
 * property, adds a property, tracks one event, and searches each tracker's log tag. It ends by
 * clearing the super properties.
 */
package com.draralin.analytics

import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.AppTestRunner.Companion.await
import com.draralin.DraralinApplication
import com.draralin.abtest.TaplyticsAbTestManager
import com.draralin.analytics.AnalyticsManagerImpl.Companion.TrackJob
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.mixpanel.android.util.MPLog
import dagger.Lazy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** An event tracked through the app's analytics reaches every tracker, with the A/B settings as super properties. */
@RunWith(AppTestRunner::class)
class AnalyticsJobsTest {
    /**
     * A fresh host is started before each test and stopped after it.
     */
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun anEventReachesEveryTrackerWithTheAbTestDefaults() {
        // the served libraries tell what they queue in their logs
        MPLog.setLevel(MPLog.VERBOSE)
        // Both switches are set so that Facebook's queued app events are written under the
        // FacebookSDK.AppEvents tag read below.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // the graph's manager, as TrackJob gets it
        val analytics = TrackJob("", null).apply { DraralinApplication.appComponent.inject(this) }.analyticsManager

        // The Lazy hands back the manager above, so the A/B defaults are registered on the same
        // instance that tracks the event.
        val abTest = TaplyticsAbTestManager(Lazy { analytics })
        // The three defaults are compared in one assertion: "After", 5 and 5.
        assertEquals(Triple("After", 5, 5), Triple(abTest.getAdDisplayTiming(), abTest.getMaxTimesIn24Hours(), abTest.getMultipleTimesAfterNTimes()))
        // Waits until the default appears among the super properties, so the event tracked below
        // carries it.
        await { analytics.superProperties["AdForMatchPlayDisplayTiming"] }
        analytics.registerSuperProperties(mapOf("me_gender" to "Female"))
        analytics.track("Send Message", mapOf("num" to 2, "type" to "Text"))

        val mixpanel = logged("MixpanelAPI.Messages") { "\"event\":\"Send Message\"" in it }
        assertTrue(mixpanel, "\"num\":2" in mixpanel && "\"time\":" in mixpanel)
        // Firebase gets the event name as send_message, and its parameters include both super
        // properties.
        val firebase = logged("FirebaseAnalytics") { it.startsWith("logEvent send_message ") }
        assertTrue(firebase, "AdForMatchPlayDisplayTiming=After" in firebase && "me_gender=Female" in firebase)
        // In the Taplytics line, the 2 after the name is the event's num value.
        val taplytics = logged("Taplytics") { it.startsWith("logEvent Send Message 2 ") }
        assertTrue(taplytics, "\"AdForMatchPlayMaxTimesIn24Hours\":5" in taplytics && "\"type\":\"Text\"" in taplytics)
        // Facebook reports num as _valueToSum and keeps me_gender.
        val facebook = logged("FacebookSDK.AppEvents") { "\"_eventName\":\"Send Message\"" in it }
        assertTrue(facebook, "\"_valueToSum\":2" in facebook && "\"me_gender\":\"Female\"" in facebook)
        val answers = logged("Answers") { it.startsWith("logCustom Send Message ") }
        assertTrue(answers, "num=2" in answers && "type=Text" in answers)
        // Answers gets only the event's own properties and no super properties.
        assertFalse(answers, "me_gender" in answers || "AdForMatchPlay" in answers)

        // as on leaving the main screen
        analytics.clearSuperProperties()
        assertTrue(analytics.superProperties.toString(), analytics.superProperties.isEmpty())
    }

    /**
     * Repeats the lookup until some message logged under the tag passes the filter, then returns
     * that message.
     */
    private fun logged(tag: String, which: (String) -> Boolean): String =
            await { ShadowLog.getLogsForTag(tag).map { it.msg }.firstOrNull(which) }

}
