/*
 * Implements the competition repository over three backends: REST calls through DraralinApi, a
 * live Firebase Realtime Database query per user, and the local Realm store. Firebase queries are
 * cached by uid in queryCache, so getCompetitionUpdates reuses one query per user until
 * stopCompetitionUpdates removes it and finishes its subscribers. The save methods open their own
 * default Realm and build CompetitionRecord objects outside the transaction. Inside the
 * transaction they attach each record to its match's competitors list and refresh the match's
 * localCreatedAt. The query methods instead take a Realm owned by the caller and return its live
 * results.
 */
package com.draralin.api.competition

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.perf.FirebasePerformance
import com.google.gson.Gson
import com.draralin.api.ChildEvent
import com.draralin.api.QueryObservables
import com.draralin.api.DraralinApi
import com.draralin.api.db.RealmManager
import com.draralin.api.db.competition.CompetitionAccept
import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.json.competition.api.CompetitionJson
import com.draralin.api.json.competition.api.CompetitionUserListResponse
import com.draralin.api.json.competition.api.CreateCompetition
import com.draralin.api.json.competition.api.CreateCompetitionResponse
import com.draralin.api.json.competition.api.accept.AcceptJson
import com.draralin.api.json.competition.api.accept.AcceptRequest
import com.draralin.api.json.competition.api.accept.AcceptResponse
import com.draralin.api.json.competition.event.CompetitionUpdate
import com.draralin.api.time.now
import com.draralin.jobqueue.job.UpdateHandler
import timber.log.Timber
import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.util.concurrent.TimeUnit

class CompetitionRepositoryImpl(
        private val apiService: DraralinApi,
        private val jobManager: UpdateHandler,
        private val gson: Gson,
) : CompetitionApi {

    /**
     * Plain map keyed by uid; an entry exists from the first getCompetitionUpdates call for that
     * user until stopCompetitionUpdates removes it.
     */
    private val queryCache = mutableMapOf<String, QueryObservables>()

    /**
     * The audio goes as a multipart part named "audio" carrying the file's own name, and the
     * competition metadata as a separate JSON body serialized by gson.
     */
    override fun createCompetition(audio: File, competitionData: CreateCompetition): Observable<CreateCompetitionResponse> {
        val audioBody: RequestBody = RequestBody.create(DraralinApi.audioType, audio)
        val audioPart = MultipartBody.Part.createFormData("audio", audio.name, audioBody)

        val dataBody: RequestBody = RequestBody.create(DraralinApi.jsonType, gson.toJson(competitionData))

        return apiService.createCompetition(audioPart, dataBody)
    }

    override fun getCompetitionUpdates(uid: String, startAt: Double): Observable<List<CompetitionUpdate>> {
        // startAt only applies when the query is first built; later calls for a cached uid reuse
        // the existing query and ignore their own startAt.
        if (!queryCache.containsKey(uid)) {
            val database = FirebaseDatabase.getInstance()
            val query = database.reference.child("user_update/competition_inbox/$uid/updates")
                    .orderByChild("t").startAt(startAt)

            queryCache[uid] = QueryObservables(query)
        }

        val observables = queryCache[uid]!!

        // Only CHILD_ADDED events are requested, so changes or removals of existing update entries
        // produce nothing here.
        return observables.observeChildEventsBuffered(200, TimeUnit.MILLISECONDS, 20,
                setOf(ChildEvent.Type.CHILD_ADDED))
                .map {
                    Timber.d("Competition events:%d", it.size)
                    // Each snapshot becomes a CompetitionUpdate whose id is the snapshot key;
                    // snapshots that throw or convert to null are logged and dropped, e.g. a batch
                    // of 3 with one malformed entry yields 2 updates.
                    it.map { event ->
                        try {
                            val snapshot = event.snapshot
                            Timber.d("Competition event:%s", snapshot)
                            snapshot.getValue(CompetitionUpdate::class.java)?.apply {
                                id = snapshot.key
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Map competition event error - user:%s - data:%s", uid, event)
                            null
                        }
                    }.filterNotNull()
                }.filter { it.isNotEmpty() }
    }

    override fun stopCompetitionUpdates(uid: String) {
        // The entry is removed from the cache before its subscribers are finished, so the next
        // getCompetitionUpdates builds a fresh query with its new startAt.
        queryCache.remove(uid)?.finishSubscribers()
    }

    override fun getCompetitionUsers(idList: List<String>): Observable<CompetitionUserListResponse> =
            apiService.getCompetitionInboxes(idList.joinToString(","))

    /**
     * Serializes calls to this method on this instance; saveCompetition is not covered by this
     * lock.
     */
    @Synchronized
    override fun saveCompetitions(competitionJsonCol: Collection<CompetitionJson>) {
        val trace = FirebasePerformance.startTrace("DB Insert or Update Competitions")
        try {
            Realm.getDefaultInstance().use { realm ->
                val users = RealmManager.findUsers(realm, competitionJsonCol.map { it.from }.toSet())
                val matches = RealmManager.findMatches(realm, competitionJsonCol.map { it.matchId }.toSet())
                val recordCols = competitionJsonCol.map {
                    val match = matches[it.matchId]!!
                    val user = users[it.from]!!
                    CompetitionRecord(it, match, user)
                }
                // All records are inserted first, then each is added to its match's competitors
                // only if no entry with the same competitionId is already there, so re-saving
                // never duplicates list entries.
                realm.executeTransaction {
                    it.insertOrUpdate(recordCols)
                    recordCols.forEach {
                        Timber.d("Before Contains:%s", it.match.competitors.contains(it))
                        val compIds = it.match.competitors.map {
                            it.competitionId
                        }
                        if (!compIds.contains(it.competitionId)) {
                            val match = it.match
                            match.competitors.add(it)
                            // update last modified
                            match.localCreatedAt = it.match.competitors.sort("createdAt", Sort.DESCENDING).first().createdAt
                            Timber.d("After Contains:%s", match.competitors.contains(it))
                        }
                    }
                }
            }
        } finally {
            // Runs even when the lookup or the transaction throws, so the trace is always closed.
            trace.stop()
        }
    }

    override fun saveCompetition(competitionJson: CompetitionJson) {
        val trace = FirebasePerformance.startTrace("DB Insert or Update Competition")
        try {
            Realm.getDefaultInstance().use {
                // Unlike saveCompetitions, a missing user or match is created here instead of
                // failing.
                val user = RealmManager.findOrCreateUser(it, competitionJson.from)
                val match = RealmManager.findOrCreateMatch(it, competitionJson.matchId)
                val record = CompetitionRecord(competitionJson, match, user)
                it.executeTransaction {
                    val compIds = match.competitors.map {
                        it.competitionId
                    }
                    if (!compIds.contains(record.competitionId)) {
                        match.competitors.add(record)
                        // update last modified
                        match.localCreatedAt = match.competitors
                                .sort("createdAt", Sort.DESCENDING).first().createdAt
                    }
                    // Runs after the list check, so a competition already in the list still gets
                    // its stored fields updated.
                    it.insertOrUpdate(record)
                }
            }
        } finally {
            trace.stop()
        }
    }

    /**
     * Live results, newest first; the caller owns the Realm and must keep it open while reading
     * them.
     */
    override fun queryCompetitions(realm: Realm, matchId: String): RealmResults<CompetitionRecord> =
            realm.where(CompetitionRecord::class.java)
                    .equalTo("match.matchId", matchId)
                    .findAllSorted("createdAt", Sort.DESCENDING)

    override fun acceptCompetition(competitionId: String): Observable<AcceptResponse> =
            apiService.acceptCompetition(AcceptRequest(competitionId))

    override fun saveAcceptance(acceptJson: AcceptJson) {
        Realm.getDefaultInstance().use { realm ->
            val competition = realm.where(CompetitionRecord::class.java)
                    .equalTo("competitionId", acceptJson.competitionId)
                    .findFirst()
            val match = realm.where(MatchRecord::class.java)
                    .equalTo("matchId", acceptJson.matchId)
                    .findFirst()
            match?.let {
                realm.executeTransaction { _ ->
                    val accept = realm.copyToRealm(CompetitionAccept(acceptJson, it))
                    competition?.accept = accept
                }
            }
        }
    }

    override fun removeCompetition(competitionId: String) {
        // Removal first marks the competition read now, then hands off the removal job.
        updateCompetitionTime(competitionId, now().time)
        // Runs after the local write, so the read time is already stored locally when the job is
        // queued.
        jobManager.updateReadCompetitionTime(competitionId)
    }

    override fun updateCompetitionTime(competitionId: String, timestamp: Long) {
        Realm.getDefaultInstance().use { realm ->
            val competition = realm.where(CompetitionRecord::class.java)
                    .equalTo("competitionId", competitionId)
                    .findFirst()
            // An unknown competitionId is silently ignored.
            if (competition != null) {
                realm.executeTransaction {
                    competition.readByMeAt = timestamp
                }
            }
        }
    }

    /**
     * Returns competitions not yet read by meId, not sent by meId, whose match is still unread;
     * results are live and unsorted.
     */
    override fun queryAcceptances(realm: Realm, meId: String): RealmResults<CompetitionRecord> {
        return realm.where(CompetitionRecord::class.java)
                .isNull("readByMeAt")
                .notEqualTo("fromUser.id", meId)
                .equalTo("match.read", false)
                .findAll()
    }

    companion object
}
