/*
 * Request body that wraps audio content under the content key.
 */
package com.draralin.api.json.message.api

import com.google.gson.annotations.SerializedName

class CreateAudioMessage (
    @SerializedName("content") var content: AudioMessageContent
)
