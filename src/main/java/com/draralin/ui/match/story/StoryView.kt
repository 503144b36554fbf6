/*
 * The calls StoryPresenter makes into the story screen: show the stories, show a room Snackbar,
 * and refresh.
 */
package com.draralin.ui.match.story

import com.draralin.api.db.match.MatchRecord
import com.draralin.mvp.MvpView
import io.realm.RealmResults

interface StoryView : MvpView {

    fun showStories(stories: RealmResults<MatchRecord>, currentStoryId : String)
    fun showRoomSnackBar(text: String, roomId : String)
    fun refreshStories()

}
