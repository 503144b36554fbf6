/*
 * Turns a type tag and a JSON string into the matching ContentMeta class, using one shared Gson
 * instance.
 */
package com.draralin.api.json.content

import com.google.gson.Gson

object ContentFactory {
    private val gson = Gson()

    fun getContent(type: String, content: String) : ContentMeta? {
        // Tags are matched case-sensitively; any other tag, for example "text", returns null.
        return when(type) {
            "Text" -> gson.fromJson(content, TextContent::class.java)
            "Image" -> gson.fromJson(content, ImageContent::class.java)
            "Audio" -> gson.fromJson(content, AudioContent::class.java)
            else -> null
        }
    }
}
