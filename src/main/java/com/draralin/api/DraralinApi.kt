/*
 * Declares the app's HTTP endpoints for Retrofit, which generates the implementation; each call
 * returns an RxJava Observable that performs the request when subscribed. Paths with a leading
 * slash resolve from the host root, the others relative to the base URL's path, and the Play Store
 * call overrides the host with a full URL. Uploads go as multipart requests with the main payload
 * in a part named data and any image or attachment as a separate part.
 */
package com.draralin.api

import com.draralin.api.json.CreateMatchResponse
import com.draralin.api.json.RoomUserListResponse
import com.draralin.api.json.competition.api.CompetitionUserListResponse
import com.draralin.api.json.competition.api.CreateCompetitionResponse
import com.draralin.api.json.competition.api.accept.AcceptRequest
import com.draralin.api.json.competition.api.accept.AcceptResponse
import com.draralin.api.json.match.api.MatchUserListResponse
import com.draralin.api.json.message.api.CreateMessageResponse
import com.draralin.api.json.message.api.MessageUserListResponse
import com.draralin.api.json.room.api.RoomJson
import com.draralin.api.json.room.api.UpdateLastReadMessageResponse
import com.draralin.api.json.room.api.UpdateReadResponse
import com.draralin.api.json.user.api.UpdateLocationResponse
import com.draralin.api.json.user.api.UserMeResponse

import io.reactivex.Observable

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface DraralinApi {

    /**
     * Media types for callers building RequestBody and MultipartBody parts; MediaType.parse
     * returns null for a string it cannot parse, so these values are nullable.
     */
    companion object {
        val imageType = MediaType.parse("image/*")
        val audioType = MediaType.parse("audio/*")
        val jsonType = MediaType.parse("application/json")
    }

    /* NOTIFICATIONS */
    @POST("/users/{user_id}/notifications/one_signal")
    fun updateOneSignalUserId(@Path("user_id") userId: String, @Query("one_signal_user_id") oneSignalUserId: String): Observable<Unit>

    /* LOCATION */
    @PUT("/users/{user_id}/location")
    fun updateLocation(
            @Path("user_id") userId: String,
            @Body body: RequestBody
    ): Observable<UpdateLocationResponse>

    /* ROOM */
    @GET("messages/{room_id}")
    fun getMessages(@Path("room_id") roomId: String, @Query("start_time") startTime: Long)
            : Observable<MessageUserListResponse>

    /**
     * All ids travel in one query value; joining them in the form the server expects is up to the
     * caller.
     */
    @GET("rooms")
    fun getRoomList(@Query("ids") ids: String): Observable<RoomUserListResponse>

    @PUT("rooms/{room_id}/close_friend_requests")
    fun sendCloseFriendRequests(@Path("room_id") roomId: String): Observable<RoomJson>

    /**
     * Retrofit omits a query parameter whose value is null, so deleteRoom(id, null, null) sends a
     * bare DELETE with neither abuse parameter.
     */
    @DELETE("rooms/{room_id}")
    fun deleteRoom(@Path("room_id") roomId: String,
            @Query("abuse") abuse: Boolean?,
            @Query("abuse_comment") comment: String?): Observable<RoomJson>

    /**
     * The leading slash makes this path start at the host root even if the base URL has a path of
     * its own.
     */
    @PUT("/messages/{room_id}/reads")
    fun markRoomRead(@Path("room_id") roomId: String,
            @Query("last_message_created_at") lastMessageCreatedAt: Long)
            : Observable<UpdateLastReadMessageResponse>

    /* USER */

    @Multipart
    @POST("users")
    fun createUser(
            @Part image: MultipartBody.Part?,
            @Part(value = "data") data: RequestBody
    ): Observable<Response<UserMeResponse>>

    /**
     * Null name or image parts are left out of the multipart body, so a profile can be patched
     * with the data part alone.
     */
    @Multipart
    @PATCH("users/{uid}")
    fun updateUser(
            @Path("uid") uid: String,
            @Part name: MultipartBody.Part?,
            @Part image: MultipartBody.Part?,
            @Part(value = "data") data: RequestBody
    ): Observable<UserMeResponse>

    /* MESSAGES */
    @Multipart
    @POST("messages/{room_id}")
    fun createMessageWithData(
            @Path("room_id") roomId: String,
            @Part(value = "data") data: RequestBody
    ): Observable<CreateMessageResponse>

    /**
     * Shares endpoint and parameter shape with createMessageWithAttachment; the request differs
     * only in what the caller puts in the image part.
     */
    @Multipart
    @POST("messages/{room_id}")
    fun createMessageWithImage(
            @Path("room_id") roomId: String,
            @Part image: MultipartBody.Part,
            @Part(value = "data") data: RequestBody
    ): Observable<CreateMessageResponse>

    @Multipart
    @POST("messages/{room_id}")
    fun createMessageWithAttachment(
            @Path("room_id") roomId: String,
            @Part image: MultipartBody.Part,
            @Part(value = "data") data: RequestBody
    ): Observable<CreateMessageResponse>

    /**
     * Takes no timestamp, unlike markRoomRead, so only the id identifies what is marked read.
     */
    @PUT("/matches/{match_id}/reads")
    fun markMatchRead(@Path("match_id") matchId: String)
            : Observable<UpdateReadResponse>

    @PUT("/competitions/{competition_id}/reads")
    fun markCompetitionRead(@Path("competition_id") competitionId: String)
            : Observable<UpdateReadResponse>

    /* MATCH */
    @Multipart
    @POST("matches")
    fun createMatch(
            @Part image: MultipartBody.Part,
            @Part(value = "data") data: RequestBody
    ): Observable<CreateMatchResponse>

    @GET("matches/inboxes")
    fun getMatchInboxes(@Query("ids") ids: String): Observable<MatchUserListResponse>

    /* COMPETITION */

    @Multipart
    @POST("competitions")
    fun createCompetition(
            @Part image: MultipartBody.Part,
            @Part(value = "data") data: RequestBody
    ): Observable<CreateCompetitionResponse>

    @GET("competitions/inboxes")
    fun getCompetitionInboxes(@Query("ids") ids: String): Observable<CompetitionUserListResponse>

    /**
     * The request object is turned into the body by the converter factory the Retrofit instance
     * was built with.
     */
    @POST("accepts")
    fun acceptCompetition(@Body body: AcceptRequest): Observable<AcceptResponse>

    /* GOOGLE PLAY */
    @GET("http://play.google.com/store/apps/details?id=com.draralin")
    fun getPlayStoreDetails(@Query("hl") lang: String): Observable<ResponseBody>
}
