package com.draralin.ui.explore

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.m
import com.draralin.ui.explore.card.CardFragment

/**
 * Holds a fixed set of five pages.
 */
class CardPagerAdapter(fragmentManager: FragmentManager) :
    m(fragmentManager) {

    /**
     * Pages 0 to 4 come from CardFragment.factory by index.
     */
    override fun a(index: Int): Fragment {
        return CardFragment.factory.findCachedView(index)
    }

    override fun getCount(): Int {
        return 5
    }
}
