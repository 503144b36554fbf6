/*
 * Firebase model of a close-friend event, mapping short stored keys to named fields and ignoring
 * unknown keys.
 */
package com.draralin.api.json.room.event

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class CloseFriendUpdate {

    @JvmField
    @PropertyName("u")
    var senderId: String = ""

    @JvmField
    @PropertyName("c")
    var createdAt: Long = 0

    @JvmField
    @PropertyName("a")
    var acceptedAt: Long? = null
}
