/*
 * Image payload read by Gson, holding a full image and a thumbnail, each with a URL, an expiry
 * value and an origin; acceptVisitor passes it to processImageContent.
 */
package com.draralin.api.json.content

import com.google.gson.annotations.SerializedName

class ImageContent : ContentMeta {
    @SerializedName("image_url")
    var imageUrl: String = ""
    @SerializedName("image_url_expired_at")
    var imageUrlExpiredAt: Long = 0
    @SerializedName("image_url_origin")
    var imageUrlOrigin: String = ""
    @SerializedName("thumbnail_url")
    var thumbnailUrl: String = ""
    /**
     * Stays 0 when the JSON has no such key.
     */
    @SerializedName("thumbnail_url_expired_at")
    var thumbnailUrlExpiredAt: Long = 0
    @SerializedName("thumbnail_url_origin")
    var thumbnailUrlOrigin: String = ""

    override fun acceptVisitor(visitor: ContentVisitor) {
        visitor.processImageContent(this)
    }
}
