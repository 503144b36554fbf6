/*
 * Declares the user operations: Firebase sign-in state and custom-token sign-in, a stream of user
 * update batches with its stop call, multipart register and update requests, location and push-id
 * updates, OneSignal tagging, and Realm reads and writes of UserRecord. applyUserUpdates takes the
 * update type that observeUserUpdates emits.
 */
package com.draralin.api.user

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

import org.json.JSONException

interface UserRepository {

    /**
     * Checks if currently signed in with Firebase
     */
    val isSignedIn: Boolean

    fun observeUserUpdates(uid: String, startAt: Double): Observable<List<UserUpdate>>

    /**
     * Takes no uid; it stops the update stream that is active.
     */
    fun stopUserUpdates()

    fun signInWithToken(token: String): Observable<Unit>

    fun registerUser(imageFile: File?, user: RegisterUser): Observable<UserMeResponse>

    fun updateUser(uid: String, attachment: File?, audio: File?, user: UpdateUser): Observable<UserMeResponse>

    fun saveUsers(users: Collection<UserRecord>)

    /**
     * Reads through the caller's Realm, so the record is tied to that Realm.
     */
    fun findUser(realm: Realm, uid: String): UserRecord

    fun saveUser(user: UserRecord)

    fun updateLocation(uid: String, longitude: Double, latitude: Double): Observable<UpdateLocationResponse>

    @Throws(JSONException::class)
    fun sendOneSignalTags(me: UserMe)

    fun updateOneSignalId(uid: String, oneSignalId: String): Observable<Unit>

    fun applyUserUpdates(userUpdates: Collection<UserUpdate>)

}
