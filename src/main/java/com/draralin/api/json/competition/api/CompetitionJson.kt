/*
 * Holds one competition record as Gson reads it, with matchId tying it to a match.
 */
package com.draralin.api.json.competition.api

import com.google.gson.annotations.SerializedName

class CompetitionJson {

    @SerializedName("created_at")
    var createdAt: Long = 0

    @SerializedName("content")
    var content: String = ""

    @SerializedName("from")
    var from: String = ""

    @SerializedName("id")
    var id: String = ""

    @SerializedName("match_id")
    var matchId: String = ""

    /**
     * Nullable, unlike the other fields, so it stays null rather than 0 when "read_by_me_at" is
     * absent.
     */
    @SerializedName("read_by_me_at")
    var readByMeAt: Long? = null

}
