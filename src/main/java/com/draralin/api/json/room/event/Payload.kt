/*
 * Firebase model of a room event's body; each of its three parts stays null when its key is absent
 * from the stored data.
 */
package com.draralin.api.json.room.event

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class Payload {

    @JvmField
    @PropertyName("mb")
    var memberUpdates: List<MemberUpdate>? = null

    @JvmField
    @PropertyName("m")
    var modifiedAt: Long? = null

    @JvmField
    @PropertyName("f")
    var closeFriendUpdate: CloseFriendUpdate? = null
}
