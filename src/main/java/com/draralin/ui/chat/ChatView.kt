package com.draralin.ui.chat

import com.draralin.api.db.room.Room
import com.draralin.mvp.MvpView
import io.realm.RealmResults

/**
 * Rooms arrive as live Realm results; refresh methods redraw their list after a change.
 */
interface ChatView : MvpView {
    fun setUpChatmateList(rooms: RealmResults<Room>, meId: String)
    fun setUpNewList(rooms: RealmResults<Room>, meId: String)
    fun refreshChatmateList()
    fun refreshNewList()
}
