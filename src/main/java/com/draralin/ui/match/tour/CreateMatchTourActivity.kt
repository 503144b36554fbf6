/*
 * Shows a two-page tutorial about creating a match on top of TutorialActivity. newIntent packs a
 * view count and an hour count into extras. onCreate reads them into the first page's text, adds
 * both pages, and keeps the prev and next buttons in step with the selected page through a
 * page-change listener and resetButtonLabels.
 */
package com.draralin.ui.match.tour

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import timber.log.Timber
import com.draralin.R
import com.draralin.common.getStringResourceId

class CreateMatchTourActivity : com.hololo.tutorial.library.TutorialActivity() {

    companion object Launcher {

        /**
         * The keys must match those read in onCreate. time becomes the hour count and
         * counterpartCount the view count.
         */
        fun newIntent(context: Context, counterpartCount: Int, time: Int): Intent {
            val intent = Intent(context, CreateMatchTourActivity::class.java)
            intent.putExtra("view_count", counterpartCount)
            intent.putExtra("duration_in_hours", time)
            return intent
        }
    }

    private lateinit var nextBtn: Button
    private lateinit var prevBtn: Button
    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra reads as 0.
        val viewCounts = intent.getIntExtra("view_count", 0)
        val timeHours = intent.getIntExtra("duration_in_hours", 0)

        nextBtn = findViewById(R.id.next)
        prevBtn = findViewById(R.id.prev)
        pager = findViewById(R.id.viewPager)

        // The listener below treats position 0 as this page and 1 as the next one. Hours go in
        // before views, so newIntent(ctx, 3, 24) formats the content with "24", then "3".
        addFragment(com.hololo.tutorial.library.Step.Builder()
                .setTitle(getString(R.string.less_competition_tour_title1))
                .setContent(getString(R.string.less_competition_tour_content1, timeHours.toString(), viewCounts.toString()))
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setDrawable(R.drawable.target_success1)
                .setSummary(getString(R.string.less_competition_tour_summary1))
                .build())

        addFragment(com.hololo.tutorial.library.Step.Builder()
                .setTitle(getString(R.string.less_competition_tour_title2))
                .setContent(getString(R.string.less_competition_tour_content2))
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setDrawable(R.drawable.target_success2)
                .setSummary(getString(R.string.less_competition_tour_summary2))
                .build())

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                Timber.d("onPageScrollStateChanged:%d", state)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Page 1 shows prev and switches next to its second label, and page 0 undoes that.
                // Any other position changes nothing.
                when (position) {
                    0 -> {
                        resetButtonLabels()
                    }
                    1 -> {
                        prevBtn.visibility = View.VISIBLE
                        prevBtn.setText(R.string.tour_prev_button)
                        nextBtn.setText(R.string.less_competition_tour_next_button2)
                    }
                }
                Timber.d("Page selected:%d", position)
            }
        })

        // The listener fires only on page changes, so the labels for the starting page are set
        // here.
        resetButtonLabels()
    }

    /**
     * This must run after the buttons are looked up in onCreate. Next's label id comes from
     * getStringResourceId, given the resource name as a string.
     */
    private fun resetButtonLabels() {
        prevBtn.visibility = View.INVISIBLE
        nextBtn.setText(getStringResourceId("less_competition_tour_next_button1"))
    }

}
