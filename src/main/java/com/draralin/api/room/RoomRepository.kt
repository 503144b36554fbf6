package com.draralin.api.room

import com.draralin.api.db.room.Room
import com.draralin.api.json.RoomUserListResponse
import com.draralin.api.json.room.api.RoomJson
import com.draralin.api.json.room.api.UpdateLastReadMessageResponse
import com.draralin.api.json.room.event.RoomUpdate

import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmResults

/**
 * Rooms and room events, read from the API and from a Realm passed by the caller.
 */
interface RoomRepository {

    /**
     * Emits batches of room updates starting at the given position.
     */
    fun observeRoomUpdates(roomId: String, startAt: Double): Observable<List<RoomUpdate>>

    fun fetchRoomUsers(roomIds: List<String>): Observable<RoomUserListResponse>

    fun countUsers(response: RoomUserListResponse): Int

    fun updateLastReadMessage(roomId: String, messageId: Long): Observable<UpdateLastReadMessageResponse>

    fun fetchRoom(roomId: String): Observable<RoomJson>

    /**
     * Results live in the given Realm, so they stay valid only while that Realm is open.
     */
    fun findAllJoinedRooms(realm: Realm): RealmResults<Room>
    fun findAllRooms(realm: Realm): RealmResults<Room>

    fun saveRoom(room: RoomJson)

    fun stopRoomUpdates(uid: String)

    /**
     * Combines two id sets into one result set.
     */
    fun mergeIds(source: Set<String>, target: Set<String>): Set<String>
    fun extractRoomIds(updates: List<RoomUpdate>): Collection<String>
    fun getRoomsByIds(ids: Set<String>): List<Room>
    /**
     * A null joined or reason leaves that field as the caller intends per implementation.
     */
    fun updateRoomStatus(roomId: String, joined: Boolean?, reason: String?)

    fun countRooms(realm: Realm): Long
    fun findRoomsByUser(realm: Realm, uid: String): RealmResults<Room>
    /**
     * Returns null when no room with that id exists.
     */
    fun findRoom(realm: Realm, roomId: String): Room?
}
