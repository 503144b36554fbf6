/*
 * Gson model of a room's creation reason, with an id and a type.
 */
package com.draralin.api.json.room.api

import com.google.gson.annotations.SerializedName

class CreationReason {

    @SerializedName("id") var id: String = ""
    @SerializedName("type") var type: String = ""

}
