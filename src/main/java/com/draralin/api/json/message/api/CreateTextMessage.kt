/*
 * Request body that wraps text content under the content key.
 */
package com.draralin.api.json.message.api

import com.google.gson.annotations.SerializedName

class CreateTextMessage (
    @SerializedName("content") var content: TextMessageContent
)
