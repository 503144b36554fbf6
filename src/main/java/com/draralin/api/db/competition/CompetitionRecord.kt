package com.draralin.api.db.competition

import com.draralin.api.db.UserRecord
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.json.competition.api.CompetitionJson
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONObject

/**
 * Realm record of a competition within a match.
 */
open class CompetitionRecord() : RealmObject() {
    @PrimaryKey
    var competitionId: String = ""
    var match: MatchRecord = MatchRecord()
    var type: String = ""
    var content: String = ""
    var fromUser: UserRecord = UserRecord()
    var createdAt: Long = 0
    /**
     * Stays null until the competition is read by me.
     */
    var readByMeAt: Long? = null
    /** Acceptance of this record, if any. */
    var accept: CompetitionAccept? = null

    /**
     * Constructs a new [CompetitionRecord] from [CompetitionJson] data;
     * the type is read from the JSON content when present.
     */
    constructor (competitionJson: CompetitionJson, match: MatchRecord, fromUser: UserRecord) : this() {
        this.competitionId = competitionJson.id
        this.match = match
        // Throws a JSONException if the content is not a JSON object, so the record is never built
        // from malformed content.
        val json = JSONObject(competitionJson.content)
        // Without a "type" key the type stays empty, while the full content string is still
        // stored.
        if(json.has("type")){
            this.type = json.getString("type")
        }
        // The raw content is kept whole, including the "type" key that was also copied into the
        // type field.
        this.content = competitionJson.content
        this.fromUser = fromUser
        this.createdAt = competitionJson.createdAt
        this.readByMeAt = competitionJson.readByMeAt
    }
}
