/*
 * Response to a read update, giving an id and read time.
 */
package com.draralin.api.json.room.api

import com.google.gson.annotations.SerializedName

class UpdateReadResponse {

    @SerializedName("read_by_me_at") var readByMeAt: Long = 0L
    @SerializedName("id") var id: String = ""

}
