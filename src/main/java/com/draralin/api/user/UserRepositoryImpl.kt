/*
 * Implements the user repository on top of a REST API, Firebase Auth and Realtime Database,
 * OneSignal and Realm. Network calls build JSON or multipart bodies with Gson and return the API's
 * Observables. Streaming keeps one QueryObservables in a field: each observeUserUpdates call stops
 * the previous one, and stopUserUpdates clears it. applyUserUpdates merges the non-null payload
 * fields of update batches into stored UserRecords. The save methods open and close their own
 * default Realm.
 */
package com.draralin.api.user

import timber.log.Timber
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.onesignal.OneSignal
import com.draralin.api.ChildEvent
import com.draralin.api.QueryObservables
import com.draralin.api.DraralinApi
import com.draralin.api.db.RealmManager
import com.draralin.api.db.UserRecord
import com.draralin.api.json.user.api.RegisterUser
import com.draralin.api.json.user.api.UpdateLocationResponse
import com.draralin.api.json.user.api.UpdateUser
import com.draralin.api.json.user.api.UserMe
import com.draralin.api.json.user.api.UserMeResponse
import com.draralin.api.json.user.event.UserUpdate

import io.reactivex.Observable
import io.realm.Realm

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class UserRepositoryImpl(
        private val apiService: DraralinApi,
        private val gson: Gson) : UserRepository {

    /**
     * FirebaseAuth is looked up on first use, not when the repository is built.
     */
    private val authLazy = lazy { FirebaseAuth.getInstance() }
    private inline val auth get() = authLazy.value

    /**
     * Holds only the latest update query; null when none is active.
     */
    private var firebaseQueryObserver: QueryObservables? = null

    override val isSignedIn: Boolean
        get() = auth.currentUser != null

    /**
     * Listens under user_update/user/<uid>/updates, so uid "abc" gives
     * "user_update/user/abc/updates", ordered by child "t" from startAt. Only added and changed
     * children are passed on, grouped by QueryObservables with 100 ms and 10 as its buffering
     * arguments.
     */
    override fun observeUserUpdates(uid: String, startAt: Double): Observable<List<UserUpdate>> {
        // Dispose the previous query observer before starting a new one
        stopUserUpdates()

        val databaseReferenceUser = FirebaseDatabase.getInstance()
                .getReference("$USER_UPDATE_URL$uid$EVENTS_URL")
                .orderByChild("t")
                .startAt(startAt)

        firebaseQueryObserver = QueryObservables(databaseReferenceUser)

        return firebaseQueryObserver!!
                .observeChildEventsBuffered(100, TimeUnit.MILLISECONDS, 10, setOf(ChildEvent.Type.CHILD_ADDED, ChildEvent.Type.CHILD_CHANGED))
                .map { events ->
                    Timber.d("User events:%d", events.size)
                    // Drops events whose snapshot yields no UserUpdate or fails to convert; a
                    // failure is logged and does not end the stream. The snapshot key becomes the
                    // id that applyUserUpdates uses to find the user.
                    events.mapNotNull {
                        try {
                            Timber.d("User event:%s", it.snapshot)
                            it.snapshot.getValue(UserUpdate::class.java)?.apply {
                                id = it.snapshot.key
                            }
                        } catch (e: java.lang.Exception) {
                            Timber.e(e, "Map user event error - user:%s - data:%s", uid, it)
                            null
                        }
                    }
                }
                .filter { it.isNotEmpty() }
    }

    override fun stopUserUpdates() {
        firebaseQueryObserver?.finishSubscribers()
        firebaseQueryObserver = null
    }

    /**
     * Emits no items: it completes when sign-in succeeds or errors with the task's exception, so
     * callers react in onComplete. The Firebase task starts on subscribe.
     */
    override fun signInWithToken(token: String): Observable<Unit> {
        return Observable.create { emitter ->
            auth.signInWithCustomToken(token).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    emitter.onComplete()
                } else {
                    emitter.onError(task.exception!!)
                }
            }
        }
    }

    override fun registerUser(imageFile: File?, user: RegisterUser): Observable<UserMeResponse> {
        val imagePart = when (imageFile) {
            null -> null
            else -> {
                val requestImageFile = RequestBody.create(DraralinApi.imageType, imageFile)
                MultipartBody.Part.createFormData(RegisterUser.PROFILE_IMAGE, imageFile.name, requestImageFile)
            }
        }

        val json = RequestBody.create(DraralinApi.jsonType, gson.toJson(user))
        return apiService.createUser(imagePart, json)
                .map {
                    it.body()!!.apply {
                        apiToken = it.headers().get(UserMeResponse.KEY_X_JWT_TOKEN) ?: ""
                        firebaseToken = it.headers().get(UserMeResponse.KEY_X_FIREBASE_TOKEN) ?: ""
                    }
                }
    }

    /**
     * Each file part is sent as null when its file is null; unlike registerUser, the response is
     * returned without copying header tokens.
     */
    override fun updateUser(uid: String, imageFile: File?, audioFile: File?, user: UpdateUser): Observable<UserMeResponse> {
        val profileAudioPart = when (audioFile) {
            null -> null
            else -> {
                val requestFile = RequestBody.create(DraralinApi.audioType, audioFile)
                MultipartBody.Part.createFormData(UpdateUser.PROFILE_AUDIO, audioFile.name, requestFile)
            }
        }

        val imagePart = when (imageFile) {
            null -> null
            else -> {
                val requestImageFile = RequestBody.create(DraralinApi.imageType, imageFile)
                MultipartBody.Part.createFormData(UpdateUser.PROFILE_IMAGE, imageFile.name, requestImageFile)
            }
        }

        val json = RequestBody.create(DraralinApi.jsonType, gson.toJson(user))
        return apiService.updateUser(uid, imagePart, profileAudioPart, json)
    }

    /**
     * Synchronized so concurrent batch saves run one after another; all records go in one
     * transaction, and insertOrUpdate replaces records with a matching primary key.
     */
    @Synchronized
    override fun saveUsers(users: Collection<UserRecord>) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { realm.insertOrUpdate(users) }
        }
    }

    override fun saveUser(user: UserRecord) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { realm.insertOrUpdate(user) }
        }
    }

    override fun findUser(realm: Realm, uid: String): UserRecord {
        return realm.where(UserRecord::class.java).equalTo("id", uid).findFirst()
    }

    override fun updateLocation(uid: String, longitude: Double, latitude: Double): Observable<UpdateLocationResponse> {
        // Built by string template: longitude 13.4 and latitude 52.5 give { "longitude": 13.4,
        // "latitude": 52.5 }.
        val json = RequestBody.create(DraralinApi.jsonType, "{ \"longitude\": $longitude, \"latitude\": $latitude }")
        return apiService.updateLocation(uid, json)
    }

    @Throws(JSONException::class)
    override fun sendOneSignalTags(me: UserMe) {
        // mp_language uses only the first accepted language, so an empty acceptLanguages list
        // throws before any tag is sent.
        OneSignal.sendTags(JSONObject()
                .put("user_id", me.id)
                .put("name", me.name)
                .put("language", me.language)
                .put("country", me.country)
                .put("birthday", me.birthday)
                .put("mp_language", me.matchPreference.acceptLanguages[0])
                .put("mp_age_max", me.matchPreference.ageMax)
                .put("mp_age_min", me.matchPreference.ageMin)
                .put("mp_gender", me.matchPreference.gender)
        )
    }

    override fun updateOneSignalId(uid: String, oneSignalId: String): Observable<Unit> {
        return apiService.updateOneSignalUserId(uid, oneSignalId)
    }

    /**
     * Loads every affected user in one lookup, then applies all updates in one transaction. A
     * payload with only name set changes only the name; with duplicate ids, later updates
     * overwrite earlier ones field by field.
     */
    override fun applyUserUpdates(userUpdates: Collection<UserUpdate>) {
        Realm.getDefaultInstance().use { uiRealm ->
            val keys = userUpdates.map { it.id }.toSet()
            val users = RealmManager.findUsers(uiRealm, keys)
            uiRealm.executeTransaction {
                userUpdates.forEach { update ->
                    val user = users[update.id]!!
                    update.payload?.let { payload ->
                        payload.birthYear?.let { user.birthYear = it }
                        payload.country?.let { user.country = it }
                        payload.distanceToMe?.let { user.distanceToMe = it }
                        payload.horoscope?.let { user.horoscope = it }
                        payload.name?.let { user.name = it }
                        payload.profileAudioLength?.let { user.profileAudioLength = it }
                        payload.profileAudioUrl?.let { user.audioUrl = it }
                        payload.profileImageUrl?.let { user.avatarUrl = it }
                        payload.profileText?.let { user.profileText = it }
                        payload.profileThumbnailUrl?.let { user.thumbnailUrl = it }
                    }
                }
            }
        }
    }


    companion object {
        const val USER_UPDATE_URL = "user_update/user/"
        const val EVENTS_URL = "/updates"
    }
}
