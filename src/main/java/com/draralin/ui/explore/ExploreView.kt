package com.draralin.ui.explore

import com.draralin.mvp.MvpView

/**
 * Explore screen view contract declaring nothing beyond MvpView.
 */
interface ExploreView : MvpView {
}
