package com.draralin.api.json.message

import com.google.gson.i
import com.google.gson.j
import com.google.gson.k
import com.draralin.api.json.competition.api.CompetitionJson

import java.lang.reflect.Type

class CompetitionJsonDeserializer : j<CompetitionJson> {

    /**
     * Each key is looked up by its exact name. The content value is kept as the text form of the
     * nested element rather than as a typed object.
     */
    override fun deserialize(json: k, typeOfT: Type, context: i): CompetitionJson {
        val competitionObj = json.k()

        return CompetitionJson().apply {
            id = competitionObj.a("id").b()
            matchId = competitionObj.a("match_id").b()
            content = competitionObj.a("content").k().toString()
            from = competitionObj.a("from").b()
            createdAt = competitionObj.a("created_at").d()
            // When the takeIf check fails, readByMeAt becomes null instead of a number.
            readByMeAt = competitionObj.a("read_by_me_at").takeIf { !it.j() }?.d()
        }
    }
}
