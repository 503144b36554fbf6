/*
 * Holds one accept record, where the JSON "id" is read into competitionId beside matchId.
 */
package com.draralin.api.json.competition.api.accept

import com.google.gson.annotations.SerializedName

class AcceptJson {

    @SerializedName("created_at")
    var createdAt: Long = 0

    @SerializedName("id")
    var competitionId: String = ""

    @SerializedName("match_id")
    var matchId: String = ""

}
