/*
 * Realm-stored record of a message task for a room, keyed by taskId as primary key, holding
 * content, a local file path and a timestamp.
 */
package com.draralin.api.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Task : RealmObject() {
    companion object {}

    enum class Type {
        TEXT_MESSAGE,
        AUDIO_MESSAGE,
        IMAGE_MESSAGE
    }

    @PrimaryKey
    open var taskId: String = ""
    open var roomId: String = ""
    open var type: Int = 0
    open var content: String = ""
    open var localPath: String = ""
    open var timestamp: Long = 0
}
