/*
 * Carries only the competition id, which Gson writes as "competition_id".
 */
package com.draralin.api.json.competition.api.accept

import com.google.gson.annotations.SerializedName

class AcceptRequest(

    @SerializedName("competition_id")
    var competitionId: String

)
