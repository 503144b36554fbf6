/*
 * Stores one acceptance of a competition as a Realm object, copying the competition id and time
 * from the accept JSON while the caller supplies the match.
 */
package com.draralin.api.db.competition

import com.draralin.api.db.match.MatchRecord
import com.draralin.api.json.competition.api.accept.AcceptJson
import io.realm.RealmObject

/**
 * Records acceptance of a [CompetitionRecord]
 */
open class CompetitionAccept() : RealmObject() {
    var competitionId: String = ""
    /**
     * Starts as an empty MatchRecord so the field is never null before the second constructor sets
     * it.
     */
    var match: MatchRecord = MatchRecord()
    var createdAt: Long = 0

    constructor (acceptJson: AcceptJson, match: MatchRecord) : this() {
        this.competitionId = acceptJson.competitionId
        this.match = match
        this.createdAt = acceptJson.createdAt
    }
}
