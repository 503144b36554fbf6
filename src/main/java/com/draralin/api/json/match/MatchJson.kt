/*
 * Match record read by Gson; the numeric fields stay 0 and the text fields stay empty when their
 * keys are missing.
 */
package com.draralin.api.json.match

import com.google.gson.annotations.SerializedName

class MatchJson {
    @SerializedName("id")
    var id: String = ""
    @SerializedName("type")
    var type: String = ""
    @SerializedName("language")
    var language: String = ""
    /**
     * Kept as a raw string; Gson does not parse it into a content object here.
     */
    @SerializedName("content")
    var content: String = ""
    @SerializedName("status")
    var status: String = ""
    @SerializedName("from")
    var from: String = ""
    @SerializedName("competition_count")
    var competitionCount = 0
    @SerializedName("accept_quota")
    var acceptQuota = 0
    @SerializedName("created_at")
    var createdAt: Long = 0
    @SerializedName("dispatched_at")
    var dispatchedAt: Long = 0
    @SerializedName("will_expire_at")
    var willExpireAt: Long = 0
    @SerializedName("competition_quota")
    var competitionQuota = 0
    /**
     * Nullable, unlike the other timestamps, so a missing or null value is not read as 0.
     */
    @SerializedName("read_by_me_at")
    var readByMeAt: Long? = null
}
