/*
 * Gson model of a room, holding its timestamps, id, type, creation reason, member list and an
 * optional close-friend request.
 */
package com.draralin.api.json.room.api

import com.google.gson.annotations.SerializedName

class RoomJson {

    /**
     * The only nullable field here; it stays null when the key is absent.
     */
    @SerializedName("close_friend_request") var closeFriendRequest: CloseFriendRequestJson? = null
    @SerializedName("created_at") var createdAt: Long = 0
    @SerializedName("modified_at") var modifiedAt: Long = 0
    @SerializedName("id") var id: String = ""
    @SerializedName("type") var type: String = ""
    @SerializedName("creation_reason") var creationReason: CreationReason = CreationReason()
    @SerializedName("members") var members: List<MemberJson> = emptyList()

}
