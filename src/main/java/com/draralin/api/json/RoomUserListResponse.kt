/*
 * Carries rooms read from "data" and a "user_data" map of users keyed by string, both empty by
 * default.
 */
package com.draralin.api.json

import com.google.gson.annotations.SerializedName
import com.draralin.api.json.room.api.RoomJson
import com.draralin.api.json.user.api.UserJson

data class RoomUserListResponse(

    @SerializedName("data") val rooms: List<RoomJson> = listOf(),
    @SerializedName("user_data") val users: Map<String, UserJson> = mapOf()

)
