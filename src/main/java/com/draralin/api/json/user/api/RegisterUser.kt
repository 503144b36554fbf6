/*
 * Gson body for registering a user, with the match filters nested inside; every field is non-null
 * and required at construction.
 */
package com.draralin.api.json.user.api

import com.google.gson.annotations.SerializedName

class RegisterUser (
    @SerializedName("name")
    val name: String,
    @SerializedName("gender")
    val gender: String,
    @SerializedName("country")
    val country: String,
    @SerializedName("language")
    val language: String,
    @SerializedName("age")
    val age: Int,
    @SerializedName("profile_text")
    val profileText: String,
    @SerializedName("match_preference")
    val matchPreference: MatchPreference
){
    companion object {
        /**
         * Gson skips this static constant, so it never appears in the JSON.
         */
        val PROFILE_IMAGE = "profile_image"
    }
}
