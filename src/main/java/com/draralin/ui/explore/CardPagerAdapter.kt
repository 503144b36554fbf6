/*
 * Supplies the explore pager with five card pages, each built by CardFragment.newInstance from its
 * position. FragmentStatePagerAdapter may destroy and later recreate page fragments.
 */
package com.draralin.ui.explore

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.draralin.ui.explore.card.CardFragment

class CardPagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Pages 0 to 4 come from CardFragment.newInstance by index.
     */
    override fun getItem(index: Int): Fragment {
        return CardFragment.newInstance(index)
    }

    override fun getCount(): Int {
        // ExploreFragment sets offscreenPageLimit to 4, which with this count keeps all five pages
        // alive.
        return 5
    }
}
