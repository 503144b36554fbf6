/*
 * Gson response pairing a message list with users keyed by string; both default empty.
 */
package com.draralin.api.json.message.api

import com.google.gson.annotations.SerializedName
import com.draralin.api.json.user.api.UserJson

data class MessageUserListResponse (
    @SerializedName("data") val messages: List<MessageJson> = emptyList(),
    @SerializedName("user_data") var users: Map<String, UserJson> = emptyMap()
)
