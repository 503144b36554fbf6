package com.draralin.api.json.match.event

import com.google.firebase.database.g
import com.google.firebase.database.i

import kotlin.jvm.JvmField

@g
class MatchUpdate {
    @JvmField
    @i("p")
    var payload: Payload? = null
    /**
     * Unlike payload and timestamp, id carries no key annotation and is not a JvmField.
     */
    var id: String = ""

    @JvmField
    @i("t")
    var timestamp: Long = 0
}
