/*
 * Gender and age bounds for a match, written to JSON as gender, age_max and age_min.
 */
package com.draralin.api.json.match

import com.google.gson.annotations.SerializedName

class Preference(
    @SerializedName("gender")
    var gender: String,
    @SerializedName("age_max")
    var ageMax: Int,
    @SerializedName("age_min")
    var ageMin: Int
)
