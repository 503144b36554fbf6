/*
 * Declares the contract for match data. Creating a match, fetching members and fetching updates
 * are network calls that return RxJava Observables. Reads take a caller-supplied Realm and return
 * MatchRecord or RealmResults. Writes and status changes take only IDs or JSON, with no Realm
 * parameter. Updates are fetched from a Double position per user, and extractMatchIds turns them
 * into the ID list shape that fetchMatchUsers accepts.
 */
package com.draralin.api.match

import com.draralin.api.db.match.MatchRecord
import com.draralin.api.json.match.CreateMatch
import com.draralin.api.json.match.MatchJson
import com.draralin.api.json.match.api.MatchUserListResponse
import com.draralin.api.json.match.event.MatchUpdate

import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmResults

import java.io.File

interface MatchDao {

    /**
     * 战队相关接口
     * - 创建战队
     * - 获取战队成员信息
     */

    fun createMatch(file: File, createMatch: CreateMatch): Observable<MatchJson>

    fun fetchMatchUsers(matchIds: List<String>): Observable<MatchUserListResponse>

    /**
     * 从数据库查询战队信息
     */
    fun getMatch(realm: Realm, matchId: String): MatchRecord
    /**
     * These RealmResults belong to the Realm passed in and can only be read while that Realm stays
     * open and on its thread.
     */
    fun queryMatches(realm: Realm, userId: String): RealmResults<MatchRecord>
    fun queryPendingMatches(realm: Realm, uid: String): RealmResults<MatchRecord>
    fun queryMatchesById(realm: Realm, matchId: String): RealmResults<MatchRecord>
    fun queryUnreadMatches(realm: Realm, meId: String): RealmResults<MatchRecord>

    /**
     * 数据库操作
     */
    fun saveMatch(match: MatchJson)
    fun saveMatches(matches: Collection<MatchJson>)
    fun updateMatchTimestamp(matchId: String, timestamp: Long)
    fun markMatchesFromUsersRead(userIds: Array<String>)
    fun markEndedMatchesRead(uid: String)
    fun clearMatches()
    fun markEndedPendingMatchesRead(uid: String)
    fun withMatch(realm: Realm, matchId: String, realmBlock: (MatchRecord) -> Unit): MatchRecord

    /**
     * timestamp is a Double position that marks where to fetch updates from.
     */
    fun fetchMatchUpdates(uid: String,timestamp: Double): Observable<List<MatchUpdate>>

    /**
     * 从战队更新列表中提取战队ID
     */
    fun extractMatchIds(updates: List<MatchUpdate>): List<String>

    /**
     * 战队状态相关
     */
    fun archiveMatch(matchId: String)
    fun resetMatch(matchId: String)
    /**
     * Takes the same uid that fetchMatchUpdates was started with.
     */
    fun stopMatchUpdates(uid: String)
    fun closeMatch(matchId: String)
}
