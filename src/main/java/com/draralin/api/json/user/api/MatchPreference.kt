/*
 * Gson model of a user's match filters, defaulting to no languages, an empty gender and zero for
 * both age bounds.
 */
package com.draralin.api.json.user.api

import com.google.gson.annotations.SerializedName

class MatchPreference(
    @SerializedName("accept_languages")
    var acceptLanguages: List<String> = emptyList(),
    @SerializedName("gender")
    var gender: String = "",
    @SerializedName("age_max")
    var ageMax: Int = 0,
    @SerializedName("age_min")
    var ageMin: Int = 0
) {
    companion object {
        /**
         * These are the gender strings meant for the gender field.
         */
        val GENDER_MAN = "Male"
        val GENDER_WOMAN = "Female"
        val GENDER_ALL = "All"
    }
}
