package com.draralin.ui.main

import com.draralin.mvp.MvpView
import com.draralin.ui.widgets.MainTabBar

/**
 * Callbacks a main presenter can call on the screen. count/total and progress/max are pairs, so
 * pass both values of a pair together.
 */
interface MainView : MvpView {
    fun showAlert(title: String, message: String)
    fun selectTab(tab: MainTabBar.Tab)
    fun showMessage(s: String)
    fun showDialog(title: String, message: String)
    fun showError(s: String)
    fun showCount(count: Int, total: Int)
    fun updateProgress(progress: Int, max: Int)
    fun setBadge(position: Int, count: Int)
    fun showToast(text: String)
    fun showNotification(title: String, message: String)
    fun showConfirmation(title: String, message: String)
    fun showLoading(show: Boolean)
    fun setTabBarVisible(visible: Boolean)
    fun refresh()
}
