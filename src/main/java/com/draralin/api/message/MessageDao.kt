/*
 * Declares the contract for room messages. It covers sending text, audio and image messages, where
 * audio and image sends also take a File. It fetches room users and message updates as RxJava
 * Observables and queries stored messages through a caller-supplied Realm. It also saves, deletes,
 * counts, updates and retries messages.
 */
package com.draralin.api.message

import com.draralin.api.db.message.MessageRecord
import com.draralin.api.json.message.api.AudioMessageContent
import com.draralin.api.json.message.api.ImageMessageContent
import com.draralin.api.json.message.api.MessageJson
import com.draralin.api.json.message.api.MessageUserListResponse
import com.draralin.api.json.message.api.TextMessageContent
import com.draralin.api.json.message.event.MessageUpdate

import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmResults

import java.io.File

interface MessageDao {

    /**
     * 发送相关
     */
    fun sendTextMessage(meId: String, roomId: String, content: TextMessageContent)
    /**
     * The message keeps a local id until the server confirms it; deleteMessage,
     * updateMessageStatus and retryMessage take that id as tempId.
     */
    fun sendAudioMessage(meId: String, roomId: String, file: File, content: AudioMessageContent)
    fun sendImageMessage(meId: String, roomId: String, file: File, content: ImageMessageContent)

    /**
     * 拉取消息
     */
    // 获取房间用户信息
    fun fetchMessageUsers(roomId: String): Observable<MessageUserListResponse>
    /**
     * Accepts the same MessageUserListResponse type that fetchMessageUsers emits.
     */
    fun saveMessageUserList(messageUserList: MessageUserListResponse): Int
    /**
     * startAt is a Double cursor within the user's message updates.
     */
    fun fetchMessageUpdates(uid: String, startAt: Double): Observable<MessageUpdate>

    /**
     * 数据库查询
     */
    fun queryUnreadMessages(realm: Realm, meId: String): RealmResults<MessageRecord>
    /**
     * The returned RealmResults belong to the given Realm and can only be read while that Realm is
     * open.
     */
    fun queryMessages(realm: Realm, roomId: String): RealmResults<MessageRecord>


    /**
     * 数据库操作
     */
    fun saveMessage(message: MessageJson)
    fun deleteMessage(tempId: String)
    /**
     * Unlike the String IDs used elsewhere, the range bounds are Long values.
     */
    fun updateMessageRange(roomId: String, firstId: Long, lastId: Long)

    /**
     * 数据库更新
     */
    fun countMessages(roomId: String, realm: Realm): Long
    /**
     * Takes the same uid that fetchMessageUpdates was started with.
     */
    fun stopMessageUpdates(uid: String)
    fun updateMessageStatus(tempId: String, status: String)
    fun retryMessage(tempId: String)

}
