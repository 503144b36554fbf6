package com.draralin.ui.chat.room

import android.net.Uri

import com.draralin.api.db.message.MessageRecord
import com.draralin.api.db.room.Member
import com.draralin.mvp.MvpView

import io.realm.aa

/**
 * View contract for a chat room. Messages arrive as a live aa collection together with the room
 * id, and single records are pushed through updateMessage.
 */
interface RoomView : MvpView {
    fun hideLoading()
    fun showLoading()
    fun refreshList()
    fun clearInput()
    fun showRecordingHint()
    fun showEmptyState()
    fun hideKeyboard()
    fun scrollToBottom()
    fun finish()
    fun showMessageText(text: String)
    fun showRoomName(name: String)
    fun shareText(text: String)
    fun openProfile(userId: String)
    fun showToast(text: String)
    fun setProgressVisible(visible: Boolean)
    fun showMessages(roomId: String, messages: aa<MessageRecord>)
    fun showTitle(title: String)
    fun updateRoom(member: Member)
    fun updateMessage(message: MessageRecord)
    fun openImage(uri: Uri)
}
