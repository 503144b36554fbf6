/*
 * Image message content for Gson, carrying only a type string.
 */
package com.draralin.api.json.message.api

import com.google.gson.annotations.SerializedName

class ImageMessageContent (
    @SerializedName("type") var type: String
)
