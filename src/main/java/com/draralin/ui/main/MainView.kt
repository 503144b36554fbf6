package com.draralin.ui.main

import android.app.Dialog
import com.draralin.mvp.MvpView
import com.draralin.ui.widgets.MainTabBar

/**
 * Callbacks a main presenter can call on the screen. minValue/maxValue are pairs, so pass both
 * values of a pair together.
 */
interface MainView : MvpView {
    fun showAvatar(url: String)
    fun openStory(matchId: String)
    fun openRoom(roomId: String, openSource: String)
    fun selectTab(tab: MainTabBar.Tab)
    fun setAgeRangePins(minValue: Int, maxValue: Int)
    fun showNameAndAge(name: String, age: String)
    fun showAgeRange(minValue: Int, maxValue: Int)
    fun setMatchBadgeVisible(visible: Boolean)
    fun openReply(matchId: String, openSource: String)
    fun showAlertDialog(alertType: String, roomId: String)
    fun showPreferredGender(gender: String)
    fun openCreateMatchTour(viewCount: Int, durationInHours: Int)
    fun showNewVersionSnackbar()
    fun clearMatchNotification()
    fun setChatBadgeVisible(visible: Boolean)
    val dialog: Dialog?
}
