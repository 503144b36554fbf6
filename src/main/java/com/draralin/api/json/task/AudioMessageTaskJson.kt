/*
 * Gson body for an audio message task, giving the room, the audio file path and extra data.
 */
package com.draralin.api.json.task

import com.google.gson.annotations.SerializedName

class AudioMessageTaskJson(
    @SerializedName ("room_id")
    var roomId: String,
    @SerializedName("audio_file_path")
    var audioFilePath: String,
    @SerializedName("data")
    var data: String,
)
