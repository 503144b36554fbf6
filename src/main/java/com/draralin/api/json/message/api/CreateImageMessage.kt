/*
 * Request body that wraps image content under the content key.
 */
package com.draralin.api.json.message.api

import com.google.gson.annotations.SerializedName

class CreateImageMessage (
    @SerializedName("content") var content: ImageMessageContent
)
