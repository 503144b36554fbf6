/*
 * Gson body for a partial user update. Every field is nullable, and a default Gson leaves null
 * fields out, so only the fields that are set reach the output.
 */
package com.draralin.api.json.user.api

import com.google.gson.annotations.SerializedName

class UpdateUser (
    @SerializedName("name")
    var name: String?,
    @SerializedName("birthday")
    var birthday: String?,
    @SerializedName("country")
    var country: String?,
    @SerializedName("language")
    var language: String?,
    @SerializedName("profile_text")
    var profileText: String?,
    @SerializedName("profile_audio_length")
    var profileAudioLength: Float?,
    @SerializedName("profile_audio_as_match_request")
    var profileAudioAsMatchRequest: Boolean?,
    @SerializedName("match_preference")
    var matchPreference: MatchPreference?
){
    companion object {
        /**
         * These static constants are skipped by Gson when it writes this body.
         */
        val PROFILE_IMAGE = "profile_image"
        val PROFILE_AUDIO = "profile_audio"
    }
}
