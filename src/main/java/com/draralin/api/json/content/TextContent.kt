/*
 * Text payload read by Gson and sent to processTextContent; text stays empty when the key is
 * absent.
 */
package com.draralin.api.json.content

import com.google.gson.annotations.SerializedName

class TextContent : ContentMeta {

    @SerializedName("text")
    var text: String = ""

    override fun acceptVisitor(visitor: ContentVisitor) {
        visitor.processTextContent(this)
    }
}
