/*
 * Firebase model of one member change in a room event, with each short stored key mapped to a
 * named field.
 */
package com.draralin.api.json.room.event

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class MemberUpdate {

    @JvmField
    @PropertyName("id")
    var userId: String = ""

    @JvmField
    @PropertyName("r")
    var role: String = ""

    @JvmField
    @PropertyName("c")
    var createdAt: Long = 0
}
