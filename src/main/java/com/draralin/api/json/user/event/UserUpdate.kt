/*
 * Pairs a user id with an event timestamp stored under "t" and a nested Payload stored under "p".
 */
package com.draralin.api.json.user.event

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class UserUpdate(
    var id: String = "",
    @PropertyName("t")@JvmField  var timestamp: Long = 0,
    @PropertyName("p")@JvmField  var payload: Payload? = null
) {
    constructor() : this("", 0, null)
}
