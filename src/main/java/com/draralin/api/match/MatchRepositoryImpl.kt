/*
 * Keeps match records in the local Realm database in step with the remote API and a realtime
 * Firebase feed. Write methods open the default Realm, run one transaction and close it, while
 * query methods use a Realm owned by the caller and return its live results. Realtime updates come
 * from fetchMatchUpdates, which keeps one QueryObservables per uid, and pass through
 * extractMatchIds, which applies them to stored records and returns the ids that have no record.
 * stopMatchUpdates ends a uid's stream so that a later fetch can build a new one.
 */
package com.draralin.api.match

import timber.log.Timber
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
import io.reactivex.Observable
import io.realm.Sort
import io.realm.RealmResults
import io.realm.Realm
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * DraralinApi handles network calls, UpdateHandler queues the read-time update in archiveMatch,
 * and Gson turns CreateMatch into the JSON request part.
 */
class MatchRepositoryImpl(private val apiService: DraralinApi,
                          private val jobManager: UpdateHandler,
                          private val gson: Gson):
    MatchDao {

    companion object {

        // Statuses of matches that can no longer change
        private val terminalStatuses: Array<String> =
            setOf(Status.Finish.name, Status.Expire.name).toTypedArray()
    }

    /**
     * Keyed by uid. fetchMatchUpdates adds entries and stopMatchUpdates removes them.
     */
    private var matchEventObservableMap = mutableMapOf<String, QueryObservables>()

    override fun createMatch(audio: File, matchData: CreateMatch): Observable<MatchJson> {
        // Sends two parts: the audio file under CreateMatch.PART_AUDIO with DraralinApi.audioType,
        // and the match data as Gson JSON. The response is unwrapped to its match.
        return apiService.createMatch(
            MultipartBody.Part.createFormData(CreateMatch.PART_AUDIO, audio.name, RequestBody.create(DraralinApi.audioType, audio)),
            RequestBody.create(DraralinApi.jsonType, gson.toJson(matchData)))
            .map { it.match }
    }

    /**
     * Locks on this instance, so it never runs at the same time as extractMatchIds on the same
     * repository.
     */
    @Synchronized
    override fun saveMatches(matchJsonCol: Collection<MatchJson>) {
        val trace = FirebasePerformance.startTrace("DB Insert or Update Matches")
        try {
            Realm.getDefaultInstance().use { r ->
                val userMap = RealmManager.findUsers(r, matchJsonCol.map { it.from }.toSet())
                // Users are looked up once for the distinct sender ids. Every sender must already
                // have a stored user, or the !! throws before the transaction starts and nothing
                // is written.
                val matchRecords = matchJsonCol.map { MatchRecord(it, userMap[it.from]!!) }
                r.executeTransaction { _ ->
                    r.insertOrUpdate(matchRecords)
                }
            }
        } finally {
            // Stopped in finally so the trace ends even when the lookup or the write throws.
            trace.stop()
        }
    }

    override fun saveMatch(matchJson: MatchJson) {
        val trace = FirebasePerformance.startTrace("DB Insert or Update Match")
        try {
            // Unlike saveMatches, this creates the sender's user when it is not stored yet.
            Realm.getDefaultInstance().use { r ->
                val user = RealmManager.findOrCreateUser(r, matchJson.from)
                r.executeTransaction { _ ->
                    r.insertOrUpdate(MatchRecord(matchJson, user))
                }
            }
        } finally {
            trace.stop()
        }
    }

    override fun queryMatches(realm: Realm, uid: String): RealmResults<MatchRecord> {
        // Unread matches whose user is uid, newest localCreatedAt first.
        return realm.where(MatchRecord::class.java).equalTo("user.id", uid).equalTo("read", false).findAllSorted("localCreatedAt", Sort.DESCENDING)
    }

    override fun queryPendingMatches(realm: Realm, uid: String): RealmResults<MatchRecord> {
        // The opposite side of queryMatches: unread matches whose user is not uid, newest
        // dispatchedAt first.
        return realm.where(MatchRecord::class.java).notEqualTo("user.id", uid).equalTo("read", false).findAllSorted("dispatchedAt", Sort.DESCENDING)
    }


    override fun fetchMatchUpdates(uid: String, timestamp: Double): Observable<List<MatchUpdate>> {
        if (!matchEventObservableMap.containsKey(uid)) {
            // Ordering by child "t" and starting at timestamp keeps only updates whose t is at
            // least timestamp.
            val ref = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_update/match_inbox/${uid}/updates")
                .orderByChild("t").startAt(timestamp)
            matchEventObservableMap[uid] = QueryObservables(ref)
        }
        // The map entry is created once per uid, so later calls reuse the first query and ignore a
        // different timestamp until stopMatchUpdates removes it.
        return matchEventObservableMap[uid]!!
            .observeChildEventsBuffered(200, TimeUnit.MILLISECONDS, 20, setOf(ChildEvent.Type.CHILD_ADDED, ChildEvent.Type.CHILD_CHANGED))
            .map {
                // Each item is one buffered batch of the requested child events, limited to added
                // and changed.
                Timber.d("Match events:%d", it.size)
                it.map {
                    try {
                        val snap = it.snapshot
                        Timber.d("Match event:%s", snap)
                        snap.getValue(MatchUpdate::class.java)?.apply {
                            // The snapshot key becomes the update's id, and extractMatchIds uses
                            // that id as the matchId.
                            this.id = snap.key
                        }
                    } catch (e: Exception) {
                        // A snapshot that fails to convert is logged and turned into null instead
                        // of erroring the whole stream.
                        Timber.e(e, "Map match event error - user:%s - data:%s", uid, it)
                        null
                    }
                }.filterNotNull()
            }.filter { it.isNotEmpty() }
    }

    override fun stopMatchUpdates(uid: String) {
        // finishSubscribers runs only when an entry existed. The next fetchMatchUpdates for this
        // uid builds a new query with its own timestamp.
        matchEventObservableMap.remove(uid)?.apply {
            finishSubscribers()
        }
    }

    // Applies the updates to stored matches and returns the ids of matches not stored yet
    @Synchronized
    override fun extractMatchIds(matchUpdates: List<MatchUpdate>): List<String> {
        val trace = FirebasePerformance.startTrace("DB Update Match List")
        try {
            val needUpdateList = mutableListOf<String>()
            // With duplicate ids, associateBy keeps the last update. For example, two updates for
            // "m1" mean only the second one is applied.
            val eventMap = matchUpdates.associateBy { it.id }
            val idList = eventMap.keys
            Realm.getDefaultInstance().use { realm ->
                val recordMap = realm.where(MatchRecord::class.java).`in`("matchId", idList.toTypedArray())
                    .findAll().associateBy { it.matchId }
                // Setting fields on managed records requires a write transaction.
                realm.executeTransaction { _ ->
                    val listForUpdate = mutableListOf<MatchRecord>()
                    idList.forEach {
                        val match = recordMap[it]
                        if (match == null) {
                            // An id with no stored record is returned to the caller and is not
                            // updated here.
                            needUpdateList.add(it)
                        }
                        if (match != null) listForUpdate.add(match)
                    }
                    listForUpdate.forEach {
                        // Only non-null payload fields overwrite the record: a payload with
                        // competitionCount 3 and a null status changes only competitionCount. A
                        // null payload makes the !! throw, and the transaction is cancelled.
                        eventMap[it.matchId]!!.payload!!.apply {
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

    override fun fetchMatchUsers(idList: List<String>): Observable<MatchUserListResponse> {
        // Ids are sent as one comma-separated value, so ["a","b"] becomes "a,b".
        val query = idList.joinToString(",")
        return apiService.getMatchInboxes(query)
    }

    /**
     * The block runs inside a transaction on the caller's Realm. The returned record stays managed
     * by that Realm.
     */
    override fun withMatch(realm: Realm, id: String, updateBlock: (MatchRecord) -> Unit): MatchRecord {
        val match = realm.where(MatchRecord::class.java).equalTo("matchId", id).findFirst()
        realm.executeTransaction { _ ->
            updateBlock.invoke(match)
        }
        return match
    }

    override fun getMatch(realm: Realm, id: String): MatchRecord {
        val match = realm.where(MatchRecord::class.java).equalTo("matchId", id).findFirst()
        return match
    }

    /**
     * Does nothing when no record has this matchId.
     */
    override fun closeMatch(matchId: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { _ ->
                realm.where(MatchRecord::class.java).equalTo("matchId", matchId).findFirst()?.read = true
            }
        }
    }

    /**
     * Marks as read the uid's unread matches whose status is Finish or Expire.
     */
    override fun markEndedMatchesRead(uid: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { _ ->
                realm.where(MatchRecord::class.java).equalTo("user.id", uid).equalTo("read", false).`in`("status", terminalStatuses).findAll().forEach {
                    it.read = true
                }
            }
        }
    }

    /**
     * Same as markEndedMatchesRead but for matches from other users, the set that
     * queryPendingMatches shows.
     */
    override fun markEndedPendingMatchesRead(uid: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { _ ->
                realm.where(MatchRecord::class.java).notEqualTo("user.id", uid).equalTo("read", false).`in`("status", terminalStatuses).findAll().forEach {
                    it.read = true
                }
            }
        }
    }

    override fun queryMatchesById(realm: Realm, matchId: String): RealmResults<MatchRecord> {
        // Unlike the other queries, these results load asynchronously, so they stay empty until
        // Realm finishes the query.
        return realm.where(MatchRecord::class.java).equalTo("matchId", matchId).findAllAsync()
    }

    override fun archiveMatch(matchId: String) {
        // Stamps readByMeAt locally first, then queues the read time through jobManager.
        updateMatchTimestamp(matchId, now().time)
        jobManager.updateReadMatchTime(matchId)
    }

    override fun updateMatchTimestamp(matchId: String, timestamp: Long) {
        Realm.getDefaultInstance().use { realm ->
            val match = realm.where(MatchRecord::class.java).equalTo("matchId", matchId).findFirst()
            // With no record, no transaction is opened and nothing is written.
            if (match != null) {
                realm.executeTransaction { _ ->
                    match.readByMeAt = timestamp
                }
            }
        }
    }

    override fun queryUnreadMatches(realm: Realm, meId: String): RealmResults<MatchRecord> {
        // Matches from other users that are still unread and have no readByMeAt, which
        // archiveMatch or markMatchesFromUsersRead would set.
        return realm.where(MatchRecord::class.java).isNull("readByMeAt").notEqualTo("user.id", meId).equalTo("read", false).findAll()
    }

    override fun resetMatch(matchId: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { _ ->
                realm.where(MatchRecord::class.java).equalTo("matchId", matchId).findFirst()?.run {
                    // Each call adds one to skipCount, so a record at 0 goes to 1. A missing
                    // record is skipped.
                    skipCount += 1
                }
            }
        }
    }

    override fun clearMatches() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { _ ->
                realm.where(MatchRecord::class.java).lessThan("willExpireAt", now().time)
                    .notEqualTo("status", Status.Expire.name).findAll().forEach {
                        it.status = Status.Expire.name
                    }
            }
        }
    }

    override fun markMatchesFromUsersRead(userIds: Array<String>) {
        Realm.getDefaultInstance().use { r ->
            r.executeTransaction { _ ->
                r.where(MatchRecord::class.java).`in`("user.id", userIds).findAll()
                    .forEach {
                        // now() is read again for each record, so records in one call can get
                        // slightly different times.
                        it.readByMeAt = now().time
                        it.read = true
                    }
            }
        }
    }
}
