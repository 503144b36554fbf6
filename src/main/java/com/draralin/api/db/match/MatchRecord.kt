/*
 * Stores one match locally as a Realm object, filled from a server MatchJson and the UserRecord it
 * came from. The JSON constructor copies the server fields and takes subtype from the "type" key
 * inside the content JSON. It also seeds localCreatedAt with the server createdAt. Status is kept
 * as the name of a match Status, which isEnded checks against the ended names in the companion
 * set.
 */
package com.draralin.api.db.match

import com.draralin.api.db.UserRecord
import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.json.match.MatchJson
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date
import org.json.JSONObject

open class MatchRecord(): RealmObject() {

    @PrimaryKey
    @Required
    var matchId: String = ""

    @Required
    var type: String = ""

    /**
     * Left empty when the content has no "type" key.
     */
    @Required
    var subtype: String = ""

    @Required
    var content: String = ""

    @Required
    var status: String = ""

    var user: UserRecord = UserRecord()

    var createdAt: Long = 0

    var localCreatedAt: Long = 0

    var dispatchedAt: Long = 0

    var willExpireAt: Long = 0

    var competitionQuota: Int = 0

    var competitionCount: Int = 0

    var acceptQuota: Int = 0

    var readByMeAt: Long? = null

    var competitors: RealmList<CompetitionRecord> = RealmList()

    var read: Boolean = false

    var retryCount: Int = 0

    var skipCount: Int = 0

    var createdDate: Date? = null

    var readDate: Date? = null


    constructor(matchJson: MatchJson, fromUser: UserRecord): this() {
        matchId = matchJson.id
        type = matchJson.type
        // Content must parse as a JSON object, or JSONObject throws after matchId and type are
        // already set.
        val json = JSONObject(matchJson.content)
        if (json.has("type")) {
            subtype = json.getString("type")
        }
        content = matchJson.content
        status = matchJson.status
        user = fromUser
        createdAt = matchJson.createdAt
        localCreatedAt = matchJson.createdAt
        dispatchedAt = matchJson.dispatchedAt
        willExpireAt = matchJson.willExpireAt
        competitionQuota = matchJson.competitionQuota
        competitionCount = matchJson.competitionCount
        acceptQuota = matchJson.acceptQuota
        readByMeAt = matchJson.readByMeAt
    }


    /**
     * The match is exact and case-sensitive: "Finish" or "Expire" give true, while "Init" or
     * "finish" give false.
     */
    val isEnded: Boolean get() {
        return endedStatuses.contains(status)
    }

    /** When the match expires, in epoch milliseconds (the reply countdown runs to it). */
    fun retrieveExpireMillis() = willExpireAt

    companion object {

        private val endedStatuses = setOf(
                Status.Expire.name,
                Status.Finish.name)

    }


}
