/*
 * Gson body for a text message task: a room id and its data.
 */
package com.draralin.api.json.task

import com.google.gson.annotations.SerializedName

class TextMessageTaskJson(
    @SerializedName ("room_id")
    var roomId: String,
    @SerializedName("data")
    var data: String,
)
