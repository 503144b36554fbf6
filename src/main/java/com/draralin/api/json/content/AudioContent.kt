/*
 * Audio payload read by Gson. acceptVisitor passes it to a ContentVisitor, so callers can handle
 * it without checking its type. Keys missing from the JSON leave the defaults below in place.
 */
package com.draralin.api.json.content

import com.google.gson.annotations.SerializedName

class AudioContent : ContentMeta {
    @SerializedName("audio_url")
    var audioUrl: String = ""
    @SerializedName("audio_url_expired_at")
    var audioUrlExpiredAt: Long = 0
    @SerializedName("audio_url_origin")
    var audioUrlOrigin: String = ""
    @SerializedName("audio_length")
    var audioLength: Float = 0.0f

    /**
     * Calls processAudioContent, so the visitor receives this object as an AudioContent.
     */
    override fun acceptVisitor(visitor: ContentVisitor) {
        visitor.processAudioContent(this)
    }
}
