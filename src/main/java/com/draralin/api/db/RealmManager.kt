/*
 * Finds Realm users, rooms and matches by a string ID field and inserts whichever are missing.
 * Single lookups query first and open a write transaction only when nothing is found. Batch
 * lookups run one `in` query for the whole ID set and create all absent models in one transaction.
 * Both transactions fall back to querying the stored row on a primary-key conflict. Both hand
 * their results back through mutable holders that the caller reads after executeTransaction
 * returns.
 */
package com.draralin.api.db

import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.room.Room
import timber.log.Timber

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmResults
import io.realm.exceptions.RealmPrimaryKeyConstraintException

import kotlin.jvm.internal.Ref

object RealmManager {

    private val cache: MutableMap<Class<out RealmModel>, RealmResults<out RealmModel>> = mutableMapOf()

    fun findOrCreateUser(realm: Realm, userId: String): UserRecord {
        return findModelOrCreate(realm, UserRecord::class.java, "id", userId) { UserRecord().apply { id = userId } }
    }

    fun findOrCreateRoom(realm: Realm, roomId: String): Room {
        return findModelOrCreate(realm, Room::class.java, "id", roomId) { Room().apply { id = roomId } }
    }

    fun findOrCreateMatch(realm: Realm, matchId: String): MatchRecord {
        return findModelOrCreate(realm, MatchRecord::class.java, "matchId", matchId) { MatchRecord().apply { this.matchId = matchId } }
    }

    /**
     * The unmanaged model from newModel is held in a Ref.ObjectRef so the transaction can swap in
     * the managed copy or the stored row; executeTransaction runs synchronously, so data.element
     * holds that result on the next line.
     */
    private fun <T: RealmModel> findModelOrCreate(realm: Realm, modelClass: Class<T>, fieldName: String, id: String, newModel: () -> T): T {
        var saved = realm.where(modelClass).equalTo(fieldName, id).findFirst()
        if (saved == null) {
            val data = Ref.ObjectRef<T>()
            data.element = newModel()

            realm.executeTransaction(FindOrCreateTransaction(data,realm,modelClass,fieldName,id))
            saved = data.element!!
        }
        return saved
    }

    /**
     * 批量查找用户，本地缺失的在一个事务中一并创建
     */
    fun findUsers(realm: Realm, userIds: Set<String>): MutableMap<String, UserRecord> {
        return findModels(realm, UserRecord::class.java, "id", userIds, { it.id }, { UserRecord().apply { id = it } })
    }

    fun findRooms(realm: Realm, roomIds: Set<String>): MutableMap<String, Room> {
        return findModels(realm, Room::class.java, "id", roomIds, { it.id }, { Room().apply { id = it } })
    }

    fun findMatches(realm: Realm, matchIds: Set<String>): MutableMap<String, MatchRecord> {
        val matchIdRealmDb = realm.where(MatchRecord::class.java).`in`("matchId", matchIds.toTypedArray()).findAll().associateBy { it.matchId }.toMutableMap()
        // Counts differ when some IDs have no stored row: asking for {a, b, c} with only a stored
        // gives 1 against 3, so b and c get created.
        if(matchIdRealmDb.count() != matchIds.count()){
            Timber.d("prepareRealmManagedModels actual:%d expect:%d", matchIdRealmDb.count(), matchIds.count())
            // Only the missing IDs get new MatchRecords, so rows already stored are not copied
            // over.
            val absenceUserIdSet = matchIds - matchIdRealmDb.keys
            val absenceUserMap = absenceUserIdSet.associateWithTo(mutableMapOf()) {
                MatchRecord().apply { matchId = it }
            }
            val newUsers = mutableListOf<RealmModel>()
            realm.executeTransaction(CopyToRealmTransaction(absenceUserMap, newUsers, realm, MatchRecord::class.java, "matchId"))
            // Rows added in the transaction, whether copied or found after a conflict, are merged
            // in so the map also holds the newly created IDs.
            matchIdRealmDb.putAll(newUsers.map { it as MatchRecord }.associateBy { it.matchId })
        }
        return matchIdRealmDb
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : RealmModel> findModels(
        realm: Realm,
        modelClass: Class<T>,
        fieldName: String,
        modelIds: Set<String>,
        idOf: (T) -> String,
        newModel: (String) -> T
    ) : MutableMap<String, T> {
        // Works the same way as findMatches, but the caller supplies the ID field name, the ID
        // accessor and the factory for new models.
        val modelIdRealmDb = realm.where(modelClass).`in`(fieldName, modelIds.toTypedArray()).findAll().associateBy { idOf(it) }.toMutableMap()
        if(modelIdRealmDb.count() != modelIds.count()){
            Timber.d("prepareRealmManagedModels actual:%d expect:%d", modelIdRealmDb.count(), modelIds.count())
            val absenceUserIdSet = modelIds - modelIdRealmDb.keys
            val absenceUserMap = absenceUserIdSet.associateWithTo(mutableMapOf()) {
                newModel(it)
            }
            val newUsers = mutableListOf<RealmModel>()
            realm.executeTransaction(CopyToRealmTransaction(absenceUserMap, newUsers, realm, modelClass, fieldName))
            // newUsers is typed as RealmModel because the transaction fills it, hence the
            // unchecked cast back to T.
            modelIdRealmDb.putAll(newUsers.map { it as T }.associateBy { idOf(it) })
        }
        return modelIdRealmDb
    }

    class FindOrCreateTransaction<T: RealmModel>(
        private val ref: Ref.ObjectRef<T>,
        private val realm: Realm,
        private val modelClass: Class<T>,
        private val fieldName: String, private val id: String
    ) : Realm.Transaction {
        /**
         * If another write stored the same primary key after the lookup outside the transaction,
         * copyToRealm throws and the stored row is queried instead.
         */
        override fun execute(realm: Realm) {
            ref.element = try {
                realm.copyToRealm(ref.element)
            } catch (ex: RealmPrimaryKeyConstraintException) {
                // 主键已存在时改为查询已有对象
                this.realm.where(modelClass)
                    .equalTo(fieldName, id)
                    .findFirst()
            }
        }
    }

    class CopyToRealmTransaction<T: RealmModel>(
        private val models: MutableMap<String, T>,
        private val list: MutableList<RealmModel>,
        private val realm: Realm,
        private val modelClass: Class<T>,
        private val fieldName: String
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            // Each model is copied on its own, so a conflict on one ID does not abort the rest;
            // the map key is the ID used for the fallback query.
            models.forEach { (key, value) ->
                try {
                    val model = realm.copyToRealm(value)
                    list.add(model)
                } catch (ex: RealmPrimaryKeyConstraintException) {
                    // 主键已存在时改为查询已有对象
                    this.realm.where(modelClass).equalTo(fieldName, key).findFirst()
                        .let { list.add(it!!) }
                }
            }
        }
    }
}
