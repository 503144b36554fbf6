package com.draralin.api.match

import b.a.a_2
import com.google.firebase.perf.FirebasePerformance
import com.google.gson.Gson
import com.draralin.api.ChildEvent
import com.draralin.api.QueryObservables
import com.draralin.api.DraralinApi
import com.draralin.api.db.RealmManager
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.match.Status
import com.draralin.api.json.match.CreateMatch
import com.draralin.api.json.match.MatchJson
import com.draralin.api.json.match.api.MatchUserListResponse
import com.draralin.api.json.match.event.MatchUpdate
import com.draralin.api.time.now
import com.draralin.jobqueue.job.UpdateHandler
import io.reactivex.i
import io.realm.Sort
import io.realm.aa
import io.realm.q
import okhttp3.v
import okhttp3.z
import java.io.File
import java.util.concurrent.TimeUnit

class MatchRepositoryImpl(private val apiService: DraralinApi,
                          private val jobManager: UpdateHandler,
                          private val gson: Gson):
    MatchDao {

    companion object {

        // Statuses of matches that can no longer change
        private val terminalStatuses: Array<String> =
            setOf(Status.Finish.name, Status.Expire.name).toTypedArray()
    }

    private var matchEventObservableMap = mutableMapOf<String, QueryObservables>()

    override fun createMatch(audio: File, matchData: CreateMatch): i<MatchJson> {
        return apiService.createMatch(
            v.b_2.a(CreateMatch.PART_AUDIO, audio.name, z.a(DraralinApi.mediaTypes.audioType(), audio)),
            z.a(DraralinApi.mediaTypes.jsonType(), gson.toJson(matchData)))
            .b { it.match }
    }

    @Synchronized
    override fun saveMatches(matchJsonCol: Collection<MatchJson>) {
        val trace = FirebasePerformance.startTrace("DB Insert or Update Matches")
        try {
            // The Realm instance is closed by use even if the transaction throws, and the trace
            // stops in finally either way.
            q.n().use { r ->
                val userMap = RealmManager.findUsers(r, matchJsonCol.map { it.from }.toSet())
                // Every sender id is expected to be found by findUsers; a missing user throws here
                // before any write starts.
                val matchRecords = matchJsonCol.map { MatchRecord(it, userMap[it.from]!!) }
                r.a { _ ->
                    r.a(matchRecords)
                }
            }
        } finally {
            trace.stop()
        }
    }

    override fun saveMatch(matchJson: MatchJson) {
        val trace = FirebasePerformance.startTrace("DB Insert or Update Match")
        try {
            q.n().use { r ->
                val user = RealmManager.findOrCreateUser(r, matchJson.from)
                r.a { _ ->
                    r.c(MatchRecord(matchJson, user))
                }
            }
        } finally {
            trace.stop()
        }
    }

    override fun queryMatches(realm: q, uid: String): aa<MatchRecord> {
        return realm.a(MatchRecord::class.java).a("from.id", uid).a("isDelete", false).a("sortingForMyStories", Sort.DESCENDING)
    }

    override fun queryMatchesByRoom(realm: q, uid: String): aa<MatchRecord> {
        return realm.a(MatchRecord::class.java).b("from.id", uid).a("isDelete", false).a("dispatchedAt", Sort.DESCENDING)
    }


    override fun fetchMatchUpdates(uid: String, timestamp: Double): i<List<MatchUpdate>> {
        if (!matchEventObservableMap.containsKey(uid)) {
            val ref = com.google.firebase.database.f.a().b().a("user_update/match_inbox/${uid}/updates")
                .b("t").a(timestamp)
            matchEventObservableMap[uid] = QueryObservables(ref)
        }
        // The map entry is created once per uid, so later calls reuse the first query and ignore a
        // different timestamp until cancelMatch removes it.
        return matchEventObservableMap[uid]!!
            .observeChildEventsBuffered(200, TimeUnit.MILLISECONDS, 20, setOf(ChildEvent.Type.CHILD_ADDED, ChildEvent.Type.CHILD_CHANGED))
            .b {
                a_2.a("Match events:%d", it.size)
                // A single malformed event is logged and dropped instead of failing the whole
                // buffered batch.
                it.map {
                    try {
                        val snap = it.snapshot
                        a_2.a("Match event:%s", snap)
                        snap.a(MatchUpdate::class.java)?.apply {
                            // The id comes from the snapshot key, not from the event body.
                            this.id = snap.c()
                        }
                    } catch (e: Exception) {
                        a_2.c(e, "Map match event error - user:%s - data:%s", uid, it)
                        null
                    }
                }.filterNotNull()
            }.a { it.isNotEmpty() }
    }

    override fun cancelMatch(uid: String) {
        // Removing the entry lets the next fetchMatchUpdates for this uid build a new query.
        matchEventObservableMap.remove(uid)?.apply {
            disposeAll()
        }
    }

    // Applies the updates to stored matches and returns the ids of matches not stored yet
    @Synchronized
    override fun extractMatchIds(matchUpdates: List<MatchUpdate>): List<String> {
        val trace = FirebasePerformance.startTrace("DB Update Match List")
        try {
            val needUpdateList = mutableListOf<String>()
            // Updates with the same id collapse to the last one in the list, so each match is
            // applied at most once.
            val eventMap = matchUpdates.associateBy { it.id }
            val idList = eventMap.keys
            q.n().use { realm ->
                val recordMap = realm.a(MatchRecord::class.java).a("id", idList.toTypedArray())
                    .b().associateBy { it.matchId }
                realm.a { _ ->
                    val listForUpdate = mutableListOf<MatchRecord>()
                    idList.forEach {
                        val match = recordMap[it]
                        // Ids with no stored record are returned so the caller can fetch them; an
                        // empty update list gives an empty result.
                        if (match == null) {
                            needUpdateList.add(it)
                        }
                        if (match != null) listForUpdate.add(match)
                    }
                    listForUpdate.forEach {
                        // Both lookups hold for every stored record: its id came from eventMap's
                        // keys, and a null payload throws inside the transaction.
                        eventMap[it.matchId]!!.payload!!.apply {
                            // Only fields present in the update overwrite the record; a null count
                            // or status leaves the stored value unchanged.
                            competitionCount?.let { cnt -> it.competitionCount = cnt }
                            status?.let { status -> it.status = status }
                        }
                    }
                }
            }
            return needUpdateList
        } finally {
            trace.stop()
        }
    }

    override fun fetchMatchUsers(idList: List<String>): i<MatchUserListResponse> {
        val query = idList.joinToString(",")
        return apiService.getMatchUsers(query)
    }

    override fun withMatch(realm: q, id: String, updateBlock: (MatchRecord) -> Unit): MatchRecord {
        // The match is looked up outside the transaction; updateBlock alone runs inside it.
        val match = realm.a(MatchRecord::class.java).a("id", id).d()
        realm.a { _ ->
            updateBlock.invoke(match)
        }
        return match
    }

    override fun getMatch(realm: q, id: String): MatchRecord {
        val match = realm.a(MatchRecord::class.java).a("id", id).d()
        return match
    }

    override fun closeMatch(matchId: String) {
        q.n().use { realm ->
            realm.a { _ ->
                realm.a(MatchRecord::class.java).a("id", matchId).d()?.read = true
            }
        }
    }

    override fun deleteMatch(uid: String) {
        q.n().use { realm ->
            realm.a { _ ->
                realm.a(MatchRecord::class.java).a("from.id", uid).a("isDelete", false).a("status", terminalStatuses).b().forEach {
                    it.read = true
                }
            }
        }
    }

    override fun deleteMatchUsers(uid: String) {
        q.n().use { realm ->
            realm.a { _ ->
                realm.a(MatchRecord::class.java).b("from.id", uid).a("isDelete", false).a("status", terminalStatuses).b().forEach {
                    it.read = true
                }
            }
        }
    }

    override fun queryMatchesByUser(realm: q, matchId: String): aa<MatchRecord> {
        return realm.a(MatchRecord::class.java).a("id", matchId).c()
    }

    override fun archiveMatch(matchId: String) {
        // The read time is stored before the job handler runs, so it sees the updated record.
        updateMatchTimestamp(matchId, now().time)
        jobManager.handleIdentifier(matchId)
    }

    override fun updateMatchTimestamp(matchId: String, timestamp: Long) {
        q.n().use { realm ->
            val match = realm.a(MatchRecord::class.java).a("id", matchId).d()
            // A missing match is skipped, so archiving an unknown id still hands the id to the job
            // manager.
            if (match != null) {
                realm.a { _ ->
                    match.readByMeAt = timestamp
                }
            }
        }
    }

    override fun queryMatchesByStatus(realm: q, meId: String): aa<MatchRecord> {
        return realm.a(MatchRecord::class.java).a("readByMeAt").b("from.id", meId).a("isDelete", false).b()
    }

    override fun resetMatch(matchId: String) {
        q.n().use { realm ->
            realm.a { _ ->
                realm.a(MatchRecord::class.java).a("id", matchId).d()?.run {
                    skipCount += 1
                }
            }
        }
    }

    override fun clearMatches() {
        q.n().use { realm ->
            realm.a { _ ->
                realm.a(MatchRecord::class.java).a("willExpireAt", now().time)
                    .b("status", Status.Expire.name).b().forEach {
                        it.status = Status.Expire.name
                    }
            }
        }
    }

    override fun deleteMatches(userIds: Array<String>) {
        q.n().use { r ->
            r.a { _ ->
                r.a(MatchRecord::class.java).a("from.id", userIds).b()
                    .forEach {
                        // now() is called per record, so records in one batch can get slightly
                        // different times.
                        it.readByMeAt = now().time
                        it.read = true
                    }
            }
        }
    }
}
