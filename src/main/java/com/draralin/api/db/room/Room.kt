/*
 * Stores a chat room as a Realm object with its members, messages and optional match. The
 * secondary constructor copies the API room JSON and then derives the current user's role from the
 * member list. Lookups search members by user id. toMap flattens the main fields into string-keyed
 * values.
 */
package com.draralin.api.db.room

import com.draralin.api.db.UserRecord
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.json.room.api.RoomJson
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Room Data Model
 */
@Suppress("ConvertSecondaryConstructorToPrimary")
open class Room() : RealmObject() {
    @PrimaryKey
    open var id = ""

    open var type = ""

    open var creationReason = ""

    private var match: MatchRecord? = null

    open var members = RealmList<Member>()

    /**
     * Role of the current user, written only by applyMeRole; it stays null when that user is not
     * among the members.
     */
    var role: String? = null
        private set

    private var hidden = false

    open var owner: UserRecord? = null

    open var closeFriendRequestedAt: Long? = null

    open var closeFriendAcceptedAt: Long? = null

    open var messages = RealmList<MessageRecord>()

    private var createdAt = 0L

    /**
     * モデルの変更日時
     */
    open var modifiedAt = 0L

    private var syncedAt = 0L

    @Suppress("EnumEntryName")
    enum class CreationReason {
        Match,
    }

    @Suppress("EnumEntryName")
    enum class RoomType {
        OneToOne,
    }

    constructor(
        meId: String,
        roomJson: RoomJson,
        match_: MatchRecord?,
        members: RealmList<Member>,
        messages: RealmList<MessageRecord>,
    ) : this() {
        id = roomJson.id
        type = roomJson.type
        creationReason = roomJson.creationReason.type
        if (match_ != null) {
            setMatch(match_)
        }
        this.members = members
        this.messages = messages
        setCreatedAt(roomJson.createdAt)
        modifiedAt = roomJson.modifiedAt
        // Sync time starts equal to the server's modified time.
        setSyncedAt(roomJson.modifiedAt)
        // This must follow the members assignment, because on the empty default list no member is
        // found and role stays null.
        applyMeRole(meId)
    }

    open fun setMatch(match: MatchRecord?) {
        this.match = match
    }

    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    open fun setCreatedAt(createdAt: Long) {
        this.createdAt = createdAt
    }

    open fun setSyncedAt(syncedAt: Long) {
        this.syncedAt = syncedAt
    }

    val isOneToOne get() = type == RoomType.OneToOne.name

    fun applyMeRole(meId: String) {
        // If no member matches, any earlier role is kept unchanged rather than cleared.
        findMemberById(meId)?.let {
            role = it.role
        }
    }

    fun findMemberById(id: String) = members.find { it.user.id == id }

    /**
     * Only OneToOne rooms have a partner, the first member whose user id differs from meId. Other
     * types, or a room holding only the current user, give null.
     */
    fun findPartnerMember(meId: String) = if (type == RoomType.OneToOne.name) {
        members.find { it.user.id != meId }
    } else {
        null
    }

    /**
     * A null role becomes empty text. Each close-friend flag is true exactly when its timestamp is
     * set.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "room_id" to id, "room_role" to (role ?: ""),
        "room_creation_reason" to creationReason, "room_type" to type,
        "room_close_friend_requested" to (closeFriendRequestedAt != null),
        "room_close_friend_accepted" to (closeFriendAcceptedAt != null)
    )

    companion object
}
