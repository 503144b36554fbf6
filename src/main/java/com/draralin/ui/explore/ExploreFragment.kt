/*
 * Hosts the explore screen: a ViewPager of card pages inside a container that redraws while the
 * pager scrolls and forwards its touches to the pager. Setup runs in onActivityCreated, once the
 * fragment_explore view exists. It looks up the pager and container by id on every use, including
 * inside the listeners.
 */
package com.draralin.ui.explore

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.hannesdorfmann.mosby3.mvp.MvpPresenter
import com.draralin.R
import com.draralin.mvp.BaseMvpFragment
import com.draralin.util.DisplayUtils

class ExploreFragment : BaseMvpFragment<ExploreView, ExplorePresenter>(), ExploreView {

    companion object {
        fun newInstance(): ExploreFragment {
            return ExploreFragment()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createPresenter(): ExplorePresenter {
        return instantiatePresenter()
    }

    fun instantiatePresenter(): ExplorePresenter {
        // context!! throws if the fragment is not attached when createPresenter runs.
        return ExplorePresenter(context!!)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupViewPager()
    }

    private fun setupViewPager() {
        // With 5 pages and a limit of 4, every page is within 4 of the current one, so no card
        // fragment is destroyed by swiping.
        requireView().findViewById<ViewPager>(R.id.cardViewPager).offscreenPageLimit = 4
        requireView().findViewById<ViewPager>(R.id.cardViewPager).pageMargin =
            DisplayUtils.dpToPx(context, 24f)
        // The pages belong to the activity's supportFragmentManager, not a child manager of this
        // fragment.
        requireView().findViewById<ViewPager>(R.id.cardViewPager).adapter =
            CardPagerAdapter(activity!!.supportFragmentManager)
        requireView().findViewById<ViewPager>(R.id.cardViewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // Invalidated on each scroll step so the container redraws as the pages move.
                    requireView().findViewById<FrameLayout>(R.id.container).invalidate()
                }

                override fun onPageSelected(position: Int) {
                }
            })

        // Touches on the container are forwarded to the pager
        requireView().findViewById<FrameLayout>(R.id.container)
            .setOnTouchListener(object : View.OnTouchListener {
                // Returns the pager's result, so the container consumes only touches the pager
                // handled.
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    return requireView().findViewById<ViewPager>(R.id.cardViewPager)
                        .dispatchTouchEvent(event)
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_explore
    }
}
