/*
 * Response holding one message under data; absent data leaves defaults.
 */
package com.draralin.api.json.message.api

import com.google.gson.annotations.SerializedName

class CreateMessageResponse {

    @SerializedName("data") var message = MessageJson()

}
