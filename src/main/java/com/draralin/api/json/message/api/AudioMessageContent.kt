/*
 * Gson-mapped audio message content carrying its type and its audio length.
 */
package com.draralin.api.json.message.api

import com.google.gson.annotations.SerializedName

class AudioMessageContent (
    @SerializedName("type") var type: String,
    @SerializedName("audio_length") var audioLength: Float
) {
}
