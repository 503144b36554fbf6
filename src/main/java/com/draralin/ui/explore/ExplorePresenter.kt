package com.draralin.ui.explore

import android.content.Context
import com.draralin.mvp.BasePresenter

/**
 * Explore screen presenter adding nothing beyond BasePresenter.
 */
class ExplorePresenter(context: Context) : BasePresenter<ExploreView>(context) {
}
