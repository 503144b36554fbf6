/*
 * Builds a MatchJson from a JSON object field by field, mapping snake_case keys, storing content
 * as raw JSON text, and requiring every key to be present.
 */
package com.draralin.api.json.message

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.draralin.api.json.match.MatchJson

import java.lang.reflect.Type

class MatchJsonDeserializer : JsonDeserializer<MatchJson> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MatchJson {
        val matchObj = json.asJsonObject

        return MatchJson().apply {
            id = matchObj.get("id").asString
            type = matchObj.get("type").asString
            language = matchObj.get("language").asString
            // The object is serialized back to a string, so callers must parse content again to
            // read it.
            content = matchObj.get("content").asJsonObject.toString()
            status = matchObj.get("status").asString
            from = matchObj.get("from").asString
            createdAt = matchObj.get("created_at").asLong
            // A JSON null here becomes 0L rather than null, so 0 means not yet dispatched.
            dispatchedAt = if (matchObj.get("dispatched_at").isJsonNull) 0L else matchObj.get("dispatched_at").asLong
            willExpireAt = matchObj.get("will_expire_at").asLong
            // Quotas and counts are read as Int, so a fractional or oversized value fails or is
            // truncated by Gson.
            competitionQuota = matchObj.get("competition_quota").asInt
            competitionCount = matchObj.get("competition_count").asInt
            acceptQuota = matchObj.get("accept_quota").asInt
            // A JSON null here stays null, unlike dispatched_at above.
            readByMeAt = matchObj.get("read_by_me_at").takeIf { !it.isJsonNull }?.asLong
        }
    }
}
