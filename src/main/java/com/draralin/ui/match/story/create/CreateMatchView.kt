/*
 * Calls the presenter makes to show a tip and close the screen.
 */
package com.draralin.ui.match.story.create

import com.draralin.mvp.MvpView

interface CreateMatchView : MvpView {

    fun showTip(tip: String, index: Int)

    fun finish()
}
