/*
 * Holds one user's membership in a room as a Realm object. It is built from the API member JSON
 * plus an already-stored user record. Its role text is compared with MemberType names.
 */
package com.draralin.api.db.room

import com.draralin.api.db.UserRecord
import com.draralin.api.json.room.api.MemberJson
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Member Data Model
 */
@Suppress("ConvertSecondaryConstructorToPrimary")
open class Member() : RealmObject() {
    @PrimaryKey
    open var id = ""

    open var user = UserRecord()

    open var role = ""

    private var joinedAt = 0L

    constructor(roomId: String, memberJson: MemberJson, user: UserRecord) : this() {
        // The key joins the room id and the user id with no separator, e.g. room "r1" and user
        // "u9" give "r1u9".
        id = roomId + user.id
        this.user = user
        role = memberJson.role
        setJoinedAt(memberJson.createdAt)
    }

    open fun setJoinedAt(joinedAt: Long) {
        this.joinedAt = joinedAt
    }

    val isOutcast get() = role == MemberType.Outcast.name
    val isMember get() = role == MemberType.Member.name

    companion object
}
