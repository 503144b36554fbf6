/*
 * Wraps the profile found under the JSON "data" key, plus two token fields that Gson skips.
 */
package com.draralin.api.json.user.api

import com.google.gson.annotations.SerializedName

class UserMeResponse {
    @Transient var apiToken: String = ""
    @Transient var firebaseToken: String = ""
    @SerializedName("data") var userMe: UserMe = UserMe()

    companion object {
        var KEY_X_JWT_TOKEN: String = "x-jwt-token"
        var KEY_X_FIREBASE_TOKEN: String = "x-firebase-token"
    }
}
