/*
 * Declares the competition operations available to callers. Network-style calls return RxJava
 * Observables for update feeds, user lookups, creation with an attached file, and acceptance. The
 * remaining methods store, remove and query competition data locally through Realm.
 */
package com.draralin.api.competition

import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.json.competition.api.CompetitionJson
import com.draralin.api.json.competition.api.CompetitionUserListResponse
import com.draralin.api.json.competition.api.CreateCompetition
import com.draralin.api.json.competition.api.CreateCompetitionResponse
import com.draralin.api.json.competition.api.accept.AcceptJson
import com.draralin.api.json.competition.api.accept.AcceptResponse
import com.draralin.api.json.competition.event.CompetitionUpdate
import io.reactivex.Observable
import io.realm.RealmResults
import io.realm.Realm
import java.io.File

interface CompetitionApi {
    /**
     * Returns updates for uid after the since point.
     */
    fun getCompetitionUpdates(uid: String, since: Double): Observable<List<CompetitionUpdate>>
    fun getCompetitionUsers(userIds: List<String>): Observable<CompetitionUserListResponse>
    /**
     * The file is sent along with the competition details.
     */
    fun createCompetition(file: File, competition: CreateCompetition): Observable<CreateCompetitionResponse>
    fun acceptCompetition(competitionId: String): Observable<AcceptResponse>

//    CRUD
    fun queryCompetitions(realm: Realm, matchId: String): RealmResults<CompetitionRecord>
    fun saveCompetition(competition: CompetitionJson)
    fun removeCompetition(competitionId: String)
    fun updateCompetitionTime(competitionId: String, time: Long)
    /**
     * Stops the updates for uid.
     */
    fun stopCompetitionUpdates(uid: String)
    /**
     * Saves a batch of competitions at once.
     */
    fun saveCompetitions(competitions: Collection<CompetitionJson>)
    fun saveAcceptance(acceptance: AcceptJson)
    /**
     * Returns competition records, not acceptance records: those from others that meId has not
     * read, on matches not marked read.
     */
    fun queryAcceptances(realm:Realm, meId: String): RealmResults<CompetitionRecord>
}
