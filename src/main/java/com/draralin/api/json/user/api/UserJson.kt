/*
 * Gson model of a user read from JSON. The no-argument constructor lets missing keys keep the
 * defaults shown, which are empty strings and zeros, while the profile text and media fields stay
 * null.
 */
package com.draralin.api.json.user.api

import com.google.gson.annotations.SerializedName

class UserJson{
    @SerializedName("id")
    var id: String = ""
    @SerializedName("gender")
    var gender: String = ""
    @SerializedName("name")
    var name: String = ""
    @SerializedName("horoscope")
    var horoscope: String = ""
    @SerializedName("country")
    var country: String = ""
    @SerializedName("like_status")
    var likeStatus: String = ""
    /**
     * A value of zero can mean the key was missing or the distance really is zero.
     */
    @SerializedName("distance_to_me")
    var distanceToMe: Long = 0
    @SerializedName("birth_year")
    var birthYear: Int = 0
    @SerializedName("created_at")
    var createdAt: Long = 0
    @SerializedName("modified_at")
    var modifiedAt: Long = 0
    @SerializedName("profile_text")
    var profileText: String? = null
    @SerializedName("profile_image_url")
    var avatarUrl: String? = null
    @SerializedName("profile_thumbnail_url")
    var thumbnailUrl: String? = null
    @SerializedName("profile_audio_url")
    var audioUrl: String? = null
    @SerializedName("profile_audio_length")
    var profileAudioLength: Float? = null
}
