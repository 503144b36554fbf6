/*
 * Opens CreateMatchTourActivity from its newIntent with 40 and 6, which the first page renders as
 * six hours and forty people. It finds that page among the pager's child views by its title. It
 * checks the page's body text and background colour. It then moves forward and back with the
 * buttons, checking how the next button's label and the previous button's visibility follow the
 * page.
 */
package com.draralin.ui.match.tour

import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.draralin.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The less-competition tour: hours and views fill the first step in that order on the primary
 * colour, and the buttons follow the page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CreateMatchTourActivityTest {

    @Test
    fun firstStepShowsHoursAndViewsOnThePrimaryColourAndButtonsFollowThePage() {
        // The two numbers reach the first page's text as 40 people and 6 hours, as the assertion
        // below shows.
        val intent = CreateMatchTourActivity.newIntent(RuntimeEnvironment.getApplication(), 40, 6)
        val activity = Robolectric.buildActivity(CreateMatchTourActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val next = activity.findViewById<Button>(R.id.next)
        val prev = activity.findViewById<Button>(R.id.prev)

        // The pager can hold several pages as children in an order that need not match the pages,
        // so the first page is found by its title text.
        val firstPage = (0 until pager.childCount).map { pager.getChildAt(it) as ViewGroup }
            .first { page -> texts(page).contains(activity.getString(R.string.less_competition_tour_title1)) }
        // The body is the second TextView directly under the page.
        assertEquals("For the next 6 hours your story goes to 40 people.", texts(firstPage)[1])
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), (firstPage.background as ColorDrawable).color)
        // The first page's next label is the literal Next; on the second page it comes from a
        // resource.
        assertEquals("Next", next.text.toString())
        // Previous is INVISIBLE on the first page, so it keeps its space without being shown.
        assertEquals(View.INVISIBLE, prev.visibility)

        next.performClick()
        assertEquals(activity.getString(R.string.less_competition_tour_next_button2), next.text.toString())
        assertEquals(View.VISIBLE, prev.visibility)
        prev.performClick()
        // Going back to the first page hides previous again.
        assertEquals(View.INVISIBLE, prev.visibility)
    }

    /**
     * Collects only direct TextView children, in child order, so index 1 is the second text on the
     * page.
     */
    private fun texts(page: ViewGroup) =
        (0 until page.childCount).map { page.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() }
}
