/*
 * Firebase envelope for a room event, pairing the payload stored under key p with a timestamp
 * under t.
 */
package com.draralin.api.json.room.event

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class RoomUpdate {

    var id: String = ""

    @JvmField
    @PropertyName("p")
    var payload : Payload? = null

    @JvmField
    @PropertyName("t")
    var timestamp: Long = 0
}
