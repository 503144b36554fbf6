package com.draralin.api.json.match.api

import com.google.gson.a.c
import com.draralin.api.json.match.MatchJson
import com.draralin.api.json.user.api.UserJson

/**
 * Every parameter has a default, so an instance with an empty match list and an empty user map can
 * be built without arguments.
 */
data class MatchUserListResponse(
    @c("data") val matches: List<MatchJson> = emptyList(),
    @c("user_data") val users: Map<String, UserJson> = emptyMap()
)
