/*
 * Gson model of one message: creation time, read time, message, sender and room ids, and content
 * as one string.
 */
package com.draralin.api.json.message.api

import com.google.gson.annotations.SerializedName

class MessageJson {

    @SerializedName("created_at") var createdAt: Long = 0L
    /**
     * Stays null when the JSON lacks this key.
     */
    @SerializedName("read_by_me_at") var readByMeAt: Long? = null
    @SerializedName("id") var messageId: String = ""
    @SerializedName("from") var senderId: String = ""
    @SerializedName("room") var roomId: String = ""
    @SerializedName("content") var content: String = ""

}
