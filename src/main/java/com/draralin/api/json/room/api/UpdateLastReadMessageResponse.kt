/*
 * Response to a last-read update, giving the room id and read time.
 */
package com.draralin.api.json.room.api

import com.google.gson.annotations.SerializedName

class UpdateLastReadMessageResponse {

    @SerializedName("read_by_me_at") var readByMeAt: Long = 0L
    @SerializedName("room_id") var roomId: String = ""

}
