/*
 * Request body for creating a match, pairing an audio description with a Preference; each field is
 * written under its annotated JSON name.
 */
package com.draralin.api.json.match

import com.google.gson.annotations.SerializedName

class CreateMatch(
    @SerializedName("type")
    var type: String,
    @SerializedName("language")
    var language: String,
    @SerializedName("content")
    var content: AudioContent,
    @SerializedName("preference")
    var preference: Preference
) {
    companion object {
        /**
         * Value meant for the type field.
         */
        val TYPE_COMPETITION = "Competition"
        val PART_IMAGE = "image"
        val PART_AUDIO = "audio"
    }
}
