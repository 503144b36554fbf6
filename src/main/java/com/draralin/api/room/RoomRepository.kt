/*
 * Declares the room data operations. These cover streaming batches of room updates for a user from
 * a start point, fetching and storing room user lists, marking the last read message, close-friend
 * requests, leaving and hiding rooms, and Realm queries. Calls that return Observable are
 * asynchronous. The queries that take a Realm return results bound to the Realm the caller passes
 * in.
 */
package com.draralin.api.room

import com.draralin.api.db.room.Room
import com.draralin.api.json.RoomUserListResponse
import com.draralin.api.json.room.api.RoomJson
import com.draralin.api.json.room.api.UpdateLastReadMessageResponse
import com.draralin.api.json.room.event.RoomUpdate

import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmResults

interface RoomRepository {

    fun observeRoomUpdates(uid: String, startAt: Double): Observable<List<RoomUpdate>>

    fun fetchRoomUsers(roomIds: List<String>): Observable<RoomUserListResponse>

    fun saveRoomUserList(response: RoomUserListResponse): Int

    fun updateLastReadMessage(roomId: String, messageId: Long): Observable<UpdateLastReadMessageResponse>

    fun sendCloseFriendRequest(roomId: String): Observable<RoomJson>

    fun findAllJoinedRooms(realm: Realm): RealmResults<Room>
    fun findAllRooms(realm: Realm): RealmResults<Room>

    fun saveRoom(room: RoomJson)

    /**
     * Keyed by uid, the same value given to observeRoomUpdates.
     */
    fun stopRoomUpdates(uid: String)

    /**
     * Hides the one-to-one rooms shared with any of mateIds, except roomIdsToKeep; returns their ids.
     */
    fun hideRoomsWithMates(mateIds: Set<String>, roomIdsToKeep: Set<String>): Set<String>
    /**
     * Reduces a batch from observeRoomUpdates to the room ids it touches; as a Set, these fit
     * getRoomsByIds.
     */
    fun extractRoomIds(updates: List<RoomUpdate>): Collection<String>
    fun getRoomsByIds(ids: Set<String>): List<Room>
    /**
     * A null abuse or abuseComment is left out of the leave request.
     */
    fun leaveRoom(roomId: String, abuse: Boolean?, abuseComment: String?)

    fun countRooms(realm: Realm): Long
    fun findRoomsById(realm: Realm, roomId: String): RealmResults<Room>
    fun findRoom(realm: Realm, roomId: String): Room?
}
