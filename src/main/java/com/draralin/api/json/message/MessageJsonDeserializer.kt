/*
 * Builds a MessageJson from a JSON object field by field, renaming "id", "from" and "room" to
 * messageId, senderId and roomId.
 */
package com.draralin.api.json.message

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.draralin.api.json.message.api.MessageJson

import java.lang.reflect.Type

class MessageJsonDeserializer : JsonDeserializer<MessageJson> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MessageJson {
        val messageObj = json.asJsonObject

        return MessageJson().apply {
            messageId = messageObj.get("id").asString
            senderId = messageObj.get("from").asString
            roomId = messageObj.get("room").asString
            // The object is serialized back to a string, so content holds JSON text.
            content = messageObj.get("content").asJsonObject.toString()
            createdAt = messageObj.get("created_at").asLong
            // Only this field may be JSON null, which becomes null; any other missing or null key
            // throws.
            readByMeAt = messageObj.get("read_by_me_at").takeIf { !it.isJsonNull }?.asLong
        }
    }
}
