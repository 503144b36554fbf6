package com.draralin.api.json.user.api

import com.google.gson.a.c

class UserMe {
    /**
     * Every non-null property here starts as "" or 0, so a freshly built UserMe holds no nulls.
     * Code reading it cannot tell an unset value from a real empty or zero one.
     */
    @c(a = "id")            var id: String = ""
    @c(a = "gender")        var gender: String = ""
    @c(a = "name")          var name: String = ""
    @c(a = "language")      var language: String = ""
    @c(a = "country")       var country: String = ""
    @c(a = "birthday")      var birthday: String = ""
    @c(a = "birth_year")    var birthYear: Int = 0
    /**
     * The profile audio, image, thumbnail and text fields are the only nullable ones here, so
     * callers must handle null for each of them.
     */
    @c(a = "profile_audio_url")     var audioUrl: String? = null
    @c(a = "profile_audio_length")  var profileAudioLength: Float? = null
    @c(a = "profile_image_url")     var avatarUrl: String? = null
    @c(a = "profile_thumbnail_url") var thumbnailUrl: String? = null
    @c(a = "profile_text")     var profileText: String? = null
    /**
     * This defaults to a new MatchPreference, so the field is never null on construction.
     */
    @c(a = "match_preference") var matchPreference: MatchPreference = MatchPreference()
    @c(a = "horoscope")      var horoscope: String = ""
    @c(a = "distance_to_me") var distanceToMe: Long = 0
    @c(a = "like_status")    var likeStatus: String = ""
    @c(a = "created_at")     var createdAt: Long = 0L
    @c(a = "modified_at")    var modifiedAt: Long = 0L
}
