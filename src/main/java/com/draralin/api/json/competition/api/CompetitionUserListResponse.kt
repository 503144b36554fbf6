/*
 * Carries competitions from "data" and a "user_data" map of users keyed by string, both empty by
 * default.
 */
package com.draralin.api.json.competition.api

import com.google.gson.annotations.SerializedName
import com.draralin.api.json.user.api.UserJson

data class CompetitionUserListResponse(

    @SerializedName("data") val competitions: List<CompetitionJson> = listOf(),
    @SerializedName("user_data") val users: Map<String, UserJson> = mapOf()

)
