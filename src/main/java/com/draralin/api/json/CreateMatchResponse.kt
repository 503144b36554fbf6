/*
 * Holds the match that Gson reads from the response's "data" field.
 */
package com.draralin.api.json

import com.google.gson.annotations.SerializedName
import com.draralin.api.json.match.MatchJson

class CreateMatchResponse {

    @SerializedName("data")
    var match: MatchJson = MatchJson()

}
