/*
 * Builds a CompetitionJson from a JSON object field by field, mapping snake_case keys to
 * properties and keeping the nested content as raw JSON text.
 */
package com.draralin.api.json.message

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.draralin.api.json.competition.api.CompetitionJson

import java.lang.reflect.Type

class CompetitionJsonDeserializer : JsonDeserializer<CompetitionJson> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CompetitionJson {
        val competitionObj = json.asJsonObject

        return CompetitionJson().apply {
            // A missing key makes get return null, so the chained call throws; every key here is
            // required.
            id = competitionObj.get("id").asString
            matchId = competitionObj.get("match_id").asString
            // The object is serialized back to a string, so content holds JSON text, not parsed
            // fields.
            content = competitionObj.get("content").asJsonObject.toString()
            from = competitionObj.get("from").asString
            createdAt = competitionObj.get("created_at").asLong
            // A JSON null becomes a Kotlin null here, but an absent key still throws.
            readByMeAt = competitionObj.get("read_by_me_at").takeIf { !it.isJsonNull }?.asLong
        }
    }
}
