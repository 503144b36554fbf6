/*
 * Holds the competition that Gson reads from the response's "data" field.
 */
package com.draralin.api.json.competition.api

import com.google.gson.annotations.SerializedName

class CreateCompetitionResponse {

    @SerializedName("data")
    var competition: CompetitionJson = CompetitionJson()

}
