package com.draralin.api.json.message

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.draralin.api.json.match.MatchJson

import java.lang.reflect.Type

class MatchJsonDeserializer : JsonDeserializer<MatchJson> {

    /**
     * Keys are read by exact name. Only read_by_me_at and dispatched_at have a fallback. Content
     * is stored as the text form of the nested element.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MatchJson {
        val messageObj = json.asJsonObject

        return MatchJson().apply {
            id = messageObj.get("id").asString
            type = messageObj.get("type").asString
            language = messageObj.get("language").asString
            content = messageObj.get("content").asJsonObject.toString()
            status = messageObj.get("status").asString
            from = messageObj.get("from").asString
            createdAt = messageObj.get("created_at").asLong
            // This applies the same check as read_by_me_at, but it maps the fallback to 0L rather
            // than null, so 0 here means "not dispatched".
            dispatchedAt = if (messageObj.get("dispatched_at").isJsonNull) 0L else messageObj.get("dispatched_at").asLong
            willExpireAt = messageObj.get("will_expire_at").asLong
            competitionQuota = messageObj.get("competition_quota").asInt
            competitionCount = messageObj.get("competition_count").asInt
            acceptQuota = messageObj.get("accept_quota").asInt
            readByMeAt = messageObj.get("read_by_me_at").takeIf { !it.isJsonNull }?.asLong
        }
    }
}
