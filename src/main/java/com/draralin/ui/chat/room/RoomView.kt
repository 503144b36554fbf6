package com.draralin.ui.chat.room

import android.net.Uri

import com.draralin.api.db.message.MessageRecord
import com.draralin.api.db.room.Member
import com.draralin.mvp.MvpView

import io.realm.RealmResults

/**
 * View contract for a chat room. Messages arrive as live RealmResults together with my user id,
 * and single records are pushed through updateMessage.
 */
interface RoomView : MvpView {
    fun hideCloseFriendBar()
    fun releasePlayingMessage()
    fun hideRecordingHint()
    fun showEmptyState()
    fun scrollToBottom()
    fun finish()
    fun showCloseFriendInvite(mateName: String)
    fun showCloseFriendPending(mateName: String)
    fun showLeaveHint(mateName: String)
    fun showCloseFriendRequest(mateName: String)
    fun scrollToLastMessage(smooth: Boolean)
    fun setUpMessageList(meId: String, messages: RealmResults<MessageRecord>)
    fun showName(title: String)
    fun setMate(mate: Member)
    fun updateMessage(message: MessageRecord)
    fun openImage(uri: Uri)
}
