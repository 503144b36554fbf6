package com.draralin.api.json.message

import com.google.gson.i
import com.google.gson.j
import com.google.gson.k
import com.draralin.api.json.match.MatchJson

import java.lang.reflect.Type

class MatchJsonDeserializer : j<MatchJson> {

    /**
     * Keys are read by exact name. Only read_by_me_at and dispatched_at have a fallback. Content
     * is stored as the text form of the nested element.
     */
    override fun deserialize(json: k, typeOfT: Type, context: i): MatchJson {
        val messageObj = json.k()

        return MatchJson().apply {
            id = messageObj.a("id").b()
            type = messageObj.a("type").b()
            language = messageObj.a("language").b()
            content = messageObj.a("content").k().toString()
            status = messageObj.a("status").b()
            from = messageObj.a("from").b()
            createdAt = messageObj.a("created_at").d()
            // This applies the same check as read_by_me_at, but it maps the fallback to 0L rather
            // than null, so 0 here means "not dispatched".
            dispatchedAt = if (messageObj.a("dispatched_at").j()) 0L else messageObj.a("dispatched_at").d()
            willExpireAt = messageObj.a("will_expire_at").d()
            competitionQuota = messageObj.a("competition_quota").e()
            competitionCount = messageObj.a("competition_count").e()
            acceptQuota = messageObj.a("accept_quota").e()
            readByMeAt = messageObj.a("read_by_me_at").takeIf { !it.j() }?.d()
        }
    }
}
