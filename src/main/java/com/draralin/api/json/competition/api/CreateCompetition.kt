/*
 * Built with both values, which Gson writes under "match_id" and "content".
 */
package com.draralin.api.json.competition.api

import com.google.gson.annotations.SerializedName
import com.draralin.api.json.match.AudioContent

class CreateCompetition(

    @SerializedName("match_id")
    var matchId: String,

    @SerializedName("content")
    var content: AudioContent

)
