/*
 * Holds a user profile record that Gson decodes from JSON, with @SerializedName binding each field
 * to its snake_case key. Required fields start as empty strings or zero, and the profile media and
 * text fields are nullable.
 */
package com.draralin.api.json.user.api

import com.google.gson.annotations.SerializedName

class UserMe {
    @SerializedName("id")            var id: String = ""
    @SerializedName("gender")        var gender: String = ""
    @SerializedName("name")          var name: String = ""
    @SerializedName("language")      var language: String = ""
    @SerializedName("country")       var country: String = ""
    @SerializedName("birthday")      var birthday: String = ""
    @SerializedName("birth_year")    var birthYear: Int = 0
    @SerializedName("profile_audio_url")     var audioUrl: String? = null
    @SerializedName("profile_audio_length")  var profileAudioLength: Float? = null
    @SerializedName("profile_image_url")     var avatarUrl: String? = null
    @SerializedName("profile_thumbnail_url") var thumbnailUrl: String? = null
    @SerializedName("profile_text")     var profileText: String? = null
    /**
     * Starts as a new MatchPreference, so the field is non-null even if the JSON has no
     * "match_preference" object.
     */
    @SerializedName("match_preference") var matchPreference: MatchPreference = MatchPreference()
    @SerializedName("horoscope")      var horoscope: String = ""
    @SerializedName("distance_to_me") var distanceToMe: Long = 0
    @SerializedName("like_status")    var likeStatus: String = ""
    /**
     * Gson builds this class through its no-argument constructor, so createdAt and modifiedAt stay
     * 0 when their keys are absent.
     */
    @SerializedName("created_at")     var createdAt: Long = 0L
    @SerializedName("modified_at")    var modifiedAt: Long = 0L
}
