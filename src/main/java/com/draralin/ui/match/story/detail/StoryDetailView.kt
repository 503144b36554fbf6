/*
 * Defines the display calls that drive the story detail screen: filling in the date and status,
 * playback progress and state, the reply count and the reply list, and also opening a chat room
 * and reporting a newly created room.
 */
package com.draralin.ui.match.story.detail

import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.db.room.Room
import com.draralin.mvp.MvpView
import io.realm.RealmResults
import java.util.Date

interface StoryDetailView: MvpView {
    fun setCompetitions(competitions: RealmResults<CompetitionRecord>)
    fun setDateAndStatus(date: Date, status: String)
    fun setProgress(progress: Float)
    fun setProgressText(progressText: String)
    fun setPlaying(playing: Boolean)
    fun showReplyCount(count: Int, limit: Int)
    fun refreshReplies()
    fun clearReplies()
    fun addReply(competition: CompetitionRecord)
    fun openRoom(roomId: String)
    fun notifyRoomCreated(room: Room)
}
