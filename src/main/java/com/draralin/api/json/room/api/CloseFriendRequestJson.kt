/*
 * Gson model of a close-friend request; acceptedAt stays null until the JSON supplies it.
 */
package com.draralin.api.json.room.api

import com.google.gson.annotations.SerializedName

class CloseFriendRequestJson {

    @SerializedName("accepted_at") var acceptedAt: Long? = null
    @SerializedName("created_at") var createdAt: Long = 0
    @SerializedName("sender") var senderId: String = ""

}
