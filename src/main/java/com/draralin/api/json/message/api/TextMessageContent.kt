/*
 * Text message content for Gson, carrying a type and text.
 */
package com.draralin.api.json.message.api

import com.google.gson.annotations.SerializedName

class TextMessageContent (
    @SerializedName("type") var type: String,
    @SerializedName("text") var text: String
)
