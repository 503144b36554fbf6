/*
 * Gson model of one room member: creation time, user id and role.
 */
package com.draralin.api.json.room.api

import com.google.gson.annotations.SerializedName

class MemberJson {

    @SerializedName("created_at") var createdAt: Long = 0
    @SerializedName("id") var userId: String = ""
    @SerializedName("role") var role: String = ""

}
