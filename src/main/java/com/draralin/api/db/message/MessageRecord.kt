/*
 * Stores one chat message locally as a Realm object, tied to its sender UserRecord and its Room.
 * The JSON constructor copies the server fields and sets type from the "type" key inside the
 * content JSON rather than from a separate field. Status does not come from the server; it starts
 * as Normal and holds a message Status name.
 */
package com.draralin.api.db.message

import com.draralin.api.db.UserRecord
import com.draralin.api.db.room.Room
import com.draralin.api.json.message.api.MessageJson
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import org.json.JSONObject

open class MessageRecord(): RealmObject() {

    @PrimaryKey
    @Required
    var messageId: String = ""

    var user: UserRecord = UserRecord()

    var room: Room = Room()

    @Required
    var type: String = ""

    @Required
    var content: String = ""

    var createdAt: Long = 0

    var readByMeAt: Long? = null //server says these fields

    @Required
    var status: String = Status.Normal.name //client states local manipuate field


    constructor(messageJson: MessageJson, user: UserRecord, room: Room) : this() {
        this.messageId = messageJson.messageId
        this.user = user
        this.room = room
        // Throws if the content is not a JSON object.
        val json = JSONObject(messageJson.content)
        if (json.has("type")) {
            type = json.getString("type")
        }
        this.content = messageJson.content

        this.createdAt = messageJson.createdAt

        this.readByMeAt = messageJson.readByMeAt
    }

    companion object {
    }

}
