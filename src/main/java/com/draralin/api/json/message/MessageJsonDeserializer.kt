package com.draralin.api.json.message

import com.google.gson.i
import com.google.gson.j
import com.google.gson.k
import com.draralin.api.json.message.api.MessageJson

import java.lang.reflect.Type

class MessageJsonDeserializer : j<MessageJson> {

    /**
     * The JSON keys differ from the property names: id becomes messageId, from becomes senderId
     * and room becomes roomId.
     */
    override fun deserialize(json: k, typeOfT: Type, context: i): MessageJson {
        val messageObj = json.k()

        return MessageJson().apply {
            messageId = messageObj.a("id").b()
            senderId = messageObj.a("from").b()
            roomId = messageObj.a("room").b()
            content = messageObj.a("content").k().toString()
            createdAt = messageObj.a("created_at").d()
            // When the takeIf check fails, readByMeAt is left null.
            readByMeAt = messageObj.a("read_by_me_at").takeIf { !it.j() }?.d()
        }
    }
}
