/*
 * Keeps the local Realm copy of chat rooms in step with the server and with a Firebase stream of
 * per-user room updates, and runs the room queries that lists and counters read.
 * observeRoomUpdates turns Firebase child events into batches of RoomUpdate objects, and
 * extractRoomIds applies a batch to rooms already stored and returns the ids that have no local
 * row. saveRoomUserList stores a server response, writing users before insertOrUpdateRooms so
 * every member can be linked to a stored user. State shared across calls is the per-uid query
 * cache and the current user's id, read once from preferences.
 */
package com.draralin.api.room

import timber.log.Timber
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.perf.FirebasePerformance
import com.draralin.api.ChildEvent
import com.draralin.api.QueryObservables
import com.draralin.api.DraralinApi
import com.draralin.api.db.RealmManager
import com.draralin.api.db.UserRecord
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.db.room.Member
import com.draralin.api.db.room.MemberType
import com.draralin.api.db.room.Room
import com.draralin.api.json.RoomUserListResponse
import com.draralin.api.json.room.api.RoomJson
import com.draralin.api.json.room.api.UpdateLastReadMessageResponse
import com.draralin.api.json.room.event.RoomUpdate
import com.draralin.api.user.UserRepository
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.PreferenceStore
import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort
import java.util.concurrent.TimeUnit

class RoomRepositoryImpl(
    val sharedPreference: PreferenceStore,
    private val userManager: UserRepository,
    private val apiService: DraralinApi,
    private val jobManager: UpdateHandler
) : RoomRepository {
    companion object {}

    /**
     * Read on first use only, so a later change to the stored user id is not seen by this
     * instance; it sets each room's own role in the write paths and finds the member that
     * markOutcast changes.
     */
    private val meId by lazy { sharedPreference.getString("user_id") }
    /**
     * Holds one entry per uid from the first observeRoomUpdates call until stopRoomUpdates removes
     * it.
     */
    private var roomEventObservableMap = mutableMapOf<String, QueryObservables>()

    override fun sendCloseFriendRequest(roomId: String): Observable<RoomJson> {
        return apiService.sendCloseFriendRequests(roomId)
    }

    override fun stopRoomUpdates(uid: String) {
        // Subscribers are finished before the entry is dropped, so the next observeRoomUpdates
        // builds a new query; for an unknown uid both steps do nothing.
        roomEventObservableMap[uid]?.finishSubscribers()
        roomEventObservableMap.remove(uid)
    }

    override fun fetchRoomUsers(idList: List<String>): Observable<RoomUserListResponse> {
        // Ids go to the server as one comma-joined value, e.g. ["a", "b"] becomes "a,b".
        return apiService.getRoomList(idList.joinToString(","))
    }

    override fun observeRoomUpdates(
        uid: String,
        cursorTime: Double
    ): Observable<List<RoomUpdate>> {
        // One QueryObservables is cached per uid, so later calls reuse the query built on the
        // first call. A different cursorTime has no effect until stopRoomUpdates(uid) drops the entry.
        if (!roomEventObservableMap.contains(uid)) {
            val database = FirebaseDatabase.getInstance()
            // Only children whose "t" value is at least cursorTime are matched, so the cursor
            // skips updates the caller has already handled.
            val query = database.reference.child("user_update/room/$uid/updates")
                .orderByChild("t")
                .startAt(cursorTime)
            val queryObservable = QueryObservables(query)
            roomEventObservableMap[uid] = queryObservable
        }
        val queryObservables = roomEventObservableMap[uid]!!

        // Only added and changed children are requested, so removals in Firebase never reach
        // callers.
        return queryObservables.observeChildEventsBuffered(
            100L,
            TimeUnit.MILLISECONDS,
            10,
            setOf(ChildEvent.Type.CHILD_ADDED, ChildEvent.Type.CHILD_CHANGED)
        )
            .map {
                Timber.d("Room events:%d", it.size)
                // Each event is parsed on its own: an exception drops just that event after
                // logging it, and a null getValue result is dropped too.
                it.mapNotNull { event ->
                    try {
                        val snapshot = event.snapshot
                        Timber.d("Room event:%s", snapshot)
                        snapshot.getValue(RoomUpdate::class.java)?.apply {
                            // The Firebase key becomes the update id, which extractRoomIds uses to
                            // match stored rooms.
                            id = snapshot.key
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Map room event error - user:%s - data:%s", uid, event)
                        null
                    }
                }
            }
            .filter { it.isNotEmpty() }
    }

    // Applies the updates to the locally stored rooms and returns the ids of updated rooms that are not stored yet.
    @Synchronized
    override fun extractRoomIds(list: List<RoomUpdate>): Collection<String> {
        val trace = FirebasePerformance.startTrace("DB Update Rooms")
        return try {
            // associateBy keeps the last update for each id, so if a batch holds two updates for
            // room "r1" only the second is applied.
            val updateMap = list.associateBy { it.id }
            val roomIdSet = updateMap.keys
            // Member user ids and close-friend sender ids are gathered first so all needed users
            // load in one lookup before the transaction.
            val userIdSet = list.fold(mutableSetOf<String>()) { ret, u ->
                ret.apply {
                    val editIds = u.payload?.run {
                        (memberUpdates?.map { it.userId } ?: listOf()).plus(
                            closeFriendUpdate?.senderId?.let { listOf(it) } ?: listOf()
                        )
                    } ?: listOf()
                    addAll(editIds)
                }
            }.toSet()

            Realm.getDefaultInstance().use {
                val users = if (userIdSet.isNotEmpty()) {
                    RealmManager.findUsers(it, userIdSet)
                } else mapOf()
                val roomRecords = it.where(Room::class.java)
                    .`in`("id", roomIdSet.toTypedArray())
                    .findAll()
                val cacheRoomIdSet = roomRecords.map { it.id }
                // Update ids with no stored room, e.g. ids {a, b, c} with a and c stored gives
                // {b}; these rooms get no change here and are only returned.
                val deleteRoomIds = roomIdSet - cacheRoomIdSet

                it.executeTransaction { tr ->
                    roomRecords.forEach { room ->
                        updateMap[room.id]!!.apply update@{
                            payload?.apply {
                                // modifiedAt only moves forward: a stored 500 stays 500 when the
                                // update carries 400.
                                modifiedAt?.let { millis ->
                                    if (millis > room.modifiedAt) {
                                        room.modifiedAt = millis
                                    }
                                }

                                val members = memberUpdates?.map {
                                    val id = it.userId
                                    // An existing member only has its role changed; a new member
                                    // gets the id room id + user id and must find its user among
                                    // those loaded, or the !! throws and Realm cancels the whole
                                    // transaction.
                                    val member = room.findMemberById(id)?.apply {
                                        role = it.role
                                    } ?: Member().apply {
                                        this.id = this@update.id + id
                                        user = users[id]!!
                                        role = it.role
                                        setJoinedAt(it.createdAt)
                                    }
                                    member
                                }
                                members?.let { list ->
                                    tr.copyToRealmOrUpdate(list)
                                    room.members.addAll(list.filter {
                                        !room.members.map { it.id }.contains(it.id)
                                    })
                                }

                                // A close-friend update makes the sender the owner and overwrites
                                // both timestamps, including setting acceptedAt to null when the
                                // update has none.
                                closeFriendUpdate?.let {
                                    room.owner = users[it.senderId]!!
                                    room.closeFriendRequestedAt = it.createdAt
                                    room.closeFriendAcceptedAt = it.acceptedAt
                                }
                                // Run after the member changes, with the current user's id, so the
                                // room's own role reflects the members just written.
                                room.applyMeRole(meId)
                            }
                        }
                    }
                }
                // This set is the value of the use block and so of the try.
                deleteRoomIds
            }
        } finally {
            // The trace is stopped even when reading or the transaction throws.
            trace.stop()
        }
    }

    @Synchronized
    fun insertOrUpdateRooms(roomJsonCol: Collection<RoomJson>) {
        val trace = FirebasePerformance.startTrace("DB Insert or Update Rooms")
        try {
            // User ids of every member of every room, loaded together before writing.
            val userIdSet = roomJsonCol.flatMap { it.members.map { it.userId } }.toSet()
            Realm.getDefaultInstance().use {
                val userMap = if (userIdSet.isNotEmpty()) {
                    RealmManager.findUsers(it, userIdSet)
                } else mapOf()

                // Only rooms created by a Match are mapped, room id to match id, so all matches
                // load in one findMatches call.
                val matchIdsByRoomId = roomJsonCol
                    .filter { it.creationReason.type == "Match" }
                    .associate { it.id to it.creationReason.id }
                val matchIdSet = matchIdsByRoomId.values.toSet()
                val matchMap = if (matchIdSet.isNotEmpty()) {
                    RealmManager.findMatches(it, matchIdSet)
                } else mapOf()

                it.executeTransaction { tr ->
                    val roomRecords = roomJsonCol.map { r ->
                        val members = RealmList<Member>().apply {
                            addAll(r.members.map {
                                // Every member's user must already be stored, or the !! throws
                                // inside the transaction; saveRoomUserList saves users before
                                // calling here.
                                Member(r.id, it, userMap[it.userId]!!)
                            })
                        }
                        tr.copyToRealmOrUpdate(members)

                        // Stored messages of the room are attached to the new record, so replacing
                        // the room below keeps its message list.
                        val messages = RealmList<MessageRecord>().apply {
                            addAll(
                                tr.where(MessageRecord::class.java).equalTo(
                                    "room.id",
                                    r.id
                                ).findAll()
                            )
                        }

                        val match = matchIdsByRoomId[r.id]?.let {
                            // A Match room whose match is not stored throws here.
                            matchMap[it]!!
                        }

                        Room(meId, r, match, members, messages)
                    }
                    // Rooms are inserted or replaced by primary key in the same transaction as
                    // their members.
                    tr.copyToRealmOrUpdate(roomRecords)
                }
            }
        } finally {
            trace.stop()
        }
    }

    override fun findAllRooms(realm: Realm): RealmResults<Room> {
        // Guest rooms: not hidden, one-to-one and where the current user's role is Guest, newest
        // modifiedAt first; results stay live and belong to the given realm.
        return realm.where(Room::class.java)
            .equalTo("hidden", false)
            .equalTo("role", MemberType.Guest.name)
            .equalTo("type", Room.RoomType.OneToOne.name)
            .findAllSorted("modifiedAt", Sort.DESCENDING)
    }

    override fun findAllJoinedRooms(realm: Realm): RealmResults<Room> {
        // Joined list: the same filter with the Member role, newest synced message first.
        return realm.where(Room::class.java)
            .equalTo("hidden", false)
            .equalTo("role", MemberType.Member.name)
            .equalTo("type", Room.RoomType.OneToOne.name)
            .findAllSorted("syncedAt", Sort.DESCENDING)
    }

    override fun findRoom(realm: Realm, roomId: String): Room? {
        // Returns null when no room has this id.
        return realm.where(Room::class.java)
            .equalTo("id", roomId)
            .findFirst()
    }

    override fun findRoomsById(realm: Realm, roomId: String): RealmResults<Room> {
        // Results load in the background, so the list is empty until Realm fills it and notifies
        // listeners.
        return realm.where(Room::class.java)
            .equalTo("id", roomId)
            .findAllAsync()
    }

    override fun saveRoom(roomJson: RoomJson) {
        Realm.getDefaultInstance().use {
            it.executeTransaction { tr ->
                val room = tr.where(Room::class.java)
                    .equalTo("id", roomJson.id)
                    .findFirst()
                // Only the close-friend fields and modifiedAt change, and only when the JSON holds
                // a close-friend request; otherwise the transaction writes nothing.
                roomJson.closeFriendRequest?.let { crequest ->
                    room.owner = it.where(UserRecord::class.java)
                        .equalTo("id", crequest.senderId)
                        .findFirst()
                    room.closeFriendRequestedAt = crequest.createdAt
                    room.closeFriendAcceptedAt = crequest.acceptedAt
                    room.modifiedAt = roomJson.modifiedAt
                }
            }
        }
    }

    override fun updateLastReadMessage(
        roomId: String,
        lastReadId: Long
    ): Observable<UpdateLastReadMessageResponse> {
        return apiService.markRoomRead(roomId, lastReadId)
    }

    // Hides one-to-one rooms shared with any of the given mates, except the rooms to keep; returns the hidden room ids.
    override fun hideRoomsWithMates(
        mateIdsToDelete: Set<String>,
        roomIdsToKeep: Set<String>
    ): Set<String> {
        val toHideId = mutableSetOf<String>()
        Realm.getDefaultInstance().use {
            it.executeTransaction { tr ->
                val rooms = tr
                    .where(Room::class.java)
                    .equalTo("hidden", false)
                    .equalTo("type", Room.RoomType.OneToOne.name)
                    .findAll()
                // A room is hidden when it is not in roomIdsToKeep and any member's user is a
                // listed mate, e.g. mates {u2} hide a room with members u1 and u2 unless that
                // room's id is kept.
                rooms.filter { room ->
                    !roomIdsToKeep.contains(room.id) &&
                            room.members.any { mateIdsToDelete.contains(it.user.id) }
                }.forEach {
                    toHideId.add(it.id)
                    // Rooms are only flagged hidden, not deleted; the room lists leave them out.
                    it.setHidden(true)
                }
            }
        }
        return toHideId
    }

    override fun getRoomsByIds(roomIds: Set<String>): List<Room> {
        var rooms: List<Room> = mutableListOf()
        Realm.getDefaultInstance().use {
            it.executeTransaction { tr ->
                rooms = tr.copyFromRealm(tr.where(Room::class.java)
                    .`in`("id", roomIds.toTypedArray())
                    .findAll())
            }
        }
        return rooms
    }

    override fun saveRoomUserList(roomUserListResponse: RoomUserListResponse): Int {
        val (remoteRooms, remoteUsers) = roomUserListResponse

        Timber.d("Fetch remote rooms result - room(%d)/user(%d)", remoteRooms.size, remoteUsers.size)
        // With no rooms in the response nothing is saved, not even its users, and 0 is returned;
        // otherwise users go first so insertOrUpdateRooms can link members to them.
        return if (remoteRooms.isNotEmpty()) {
            if (remoteUsers.isNotEmpty()) {
                userManager.saveUsers(remoteUsers.map { UserRecord(it.value) })
            }
            insertOrUpdateRooms(remoteRooms)
            remoteRooms.size
        } else remoteRooms.size
    }

    override fun countRooms(realm: Realm): Long {
        // Same filter as findAllJoinedRooms, so the count matches that list's size.
        return realm.where(Room::class.java)
            .equalTo("hidden", false)
            .equalTo("role", MemberType.Member.name)
            .equalTo("type", Room.RoomType.OneToOne.name)
            .count()
    }

    private fun markOutcast(roomId: String) {
        Realm.getDefaultInstance().use {
            // The room is read outside the transaction, then the current user's member in it gets
            // the Outcast role; if that member is absent nothing changes.
            val realmObj = it.where(Room::class.java).equalTo("id", roomId).findFirst()
            it.executeTransaction { tr ->
                realmObj.findMemberById(meId)?.role = MemberType.Outcast.name
            }
        }
    }

    override fun leaveRoom(roomId: String, abuse: Boolean?, abuseComment: String?) {
        // The local role changes at once, before the leave request, with its abuse flag and
        // comment, is handed to the job manager.
        markOutcast(roomId)
        jobManager.leaveRoom(roomId, abuse, abuseComment)
    }
}
