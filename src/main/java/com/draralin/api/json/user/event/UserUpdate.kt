package com.draralin.api.json.user.event

import com.google.firebase.database.g
import com.google.firebase.database.i

@g
data class UserUpdate(
    var id: String = "",
    @i(a = "t")@JvmField  var timestamp: Long = 0,
    @i(a = "p")@JvmField  var payload: Payload? = null
) {
    /**
     * Builds an update with an empty id, a zero timestamp and a null payload.
     */
    constructor() : this("", 0, null)
}
