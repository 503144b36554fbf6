/*
 * Audio description for a match request; it is a separate class from the content package's
 * AudioContent.
 */
package com.draralin.api.json.match

import com.google.gson.annotations.SerializedName

class AudioContent (
    @SerializedName("audio_length")
    var audioLength: Float,
    @SerializedName("type")
    var type: String
) {
    companion object {
        val TYPE_AUDIO = "Audio"
    }
}
