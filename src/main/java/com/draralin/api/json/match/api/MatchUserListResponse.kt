/*
 * Gson model for a list of matches from the "data" array, with users keyed by string from the
 * "user_data" object.
 */
package com.draralin.api.json.match.api

import com.google.gson.annotations.SerializedName
import com.draralin.api.json.match.MatchJson
import com.draralin.api.json.user.api.UserJson

/**
 * All parameters have defaults, so keys missing from the JSON leave these lists empty.
 */
data class MatchUserListResponse(
    @SerializedName("data") val matches: List<MatchJson> = emptyList(),
    @SerializedName("user_data") val users: Map<String, UserJson> = emptyMap()
)
