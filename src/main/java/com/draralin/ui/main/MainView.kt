package com.draralin.ui.main

import android.app.Dialog
import com.draralin.mvp.MvpView
import com.draralin.ui.widgets.MainTabBar

/**
 * Callbacks a main presenter can call on the screen. minValue/maxValue are pairs, so pass both
 * values of a pair together.
 */
interface MainView : MvpView {
    fun showAlert(title: String, message: String)
    fun selectTab(tab: MainTabBar.Tab)
    fun updateTabBadge(minValue: Int, maxValue: Int)
    fun showDialog(title: String, message: String)
    fun setTabPosition(minValue: Int, maxValue: Int)
    fun setLoading(isMatch: Boolean)
    fun openLink(matchId: String, openSource: String)
    fun navigateTo(alertType: String, roomId: String)
    fun showToast(text: String)
    fun showTabBadge(duration: Int, reachedViewCount: Int)
    fun finishActivity()
    fun clearMatchNotification()
    fun setTabBarVisible(visible: Boolean)
    val dialog: Dialog?
}
