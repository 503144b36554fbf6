/*
 * Drives the registration activity through its first steps in Robolectric, against a local backend
 * that is started before the test and stopped after it. The test checks three rules. The gender
 * step's Next is on only while a gender and at least one interest are set. The name step refuses
 * text that is only spaces. Each Back press moves the flipper one child lower, and from the first
 * step Back finishes the activity instead.
 */
package com.draralin.ui.register

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.ViewFlipper
import backend.BackendServer
import com.draralin.AppTestRunner
import com.draralin.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The wizard's rules: a step goes on only once it is answered, and Back walks the steps back. */
@RunWith(AppTestRunner::class)
class RegisterWizardTest {
    /**
     * A fresh host for each test, set in setUp and stopped in tearDown.
     */
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = AppTestRunner.startHost()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aStepGoesOnOnlyOnceAnsweredAndBackReturnsAStep() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val flipper = activity.findViewById<ViewFlipper>(R.id.viewFlipper)
        val genderNext = activity.findViewById<Button>(R.id.genderNext)
        val infoNext = activity.findViewById<Button>(R.id.infoNext)
        val interestMan = activity.findViewById<CheckBox>(R.id.interestMan)
        // Start leaves child 0. As the Back checks below show, the gender step is child 1, the
        // name step is child 2 and the step after it is child 3.
        activity.findViewById<Button>(R.id.start).performClick()

        assertFalse(genderNext.isEnabled)
        // Picking Man as my gender ticks the Woman interest by default, so Next turns on without
        // touching the interests.
        activity.findViewById<RadioButton>(R.id.myGenderMan).isChecked = true
        assertTrue(activity.findViewById<CheckBox>(R.id.interestWoman).isChecked)
        assertFalse(interestMan.isChecked)
        assertTrue(genderNext.isEnabled)
        // With no interest ticked, Next goes off again; ticking Man gives the step an answer again
        // before the click.
        activity.findViewById<CheckBox>(R.id.interestWoman).isChecked = false
        assertFalse(genderNext.isEnabled)
        interestMan.isChecked = true
        genderNext.performClick()

        // A name of only spaces counts as empty, while " Bo " with padding is accepted.
        activity.findViewById<EditText>(R.id.name).setText("   ")
        assertFalse(infoNext.isEnabled)
        activity.findViewById<EditText>(R.id.name).setText(" Bo ")
        assertTrue(infoNext.isEnabled)
        infoNext.performClick()
        assertEquals(3, flipper.displayedChild)

        activity.onBackPressed()
        assertEquals(2, flipper.displayedChild)
        activity.onBackPressed()
        assertEquals(1, flipper.displayedChild)
        // Back from child 1 finishes the activity rather than showing child 0.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
