/*
 * Firebase Realtime Database model for a single match event, read from the short keys "p"
 * (payload) and "t" (timestamp); unknown keys are ignored.
 */
package com.draralin.api.json.match.event

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

import kotlin.jvm.JvmField

@IgnoreExtraProperties
class MatchUpdate {
    @JvmField
    @PropertyName("p")
    var payload: Payload? = null
    /**
     * This field has no key annotation, so it is stored under its own name, "id".
     */
    var id: String = ""

    @JvmField
    @PropertyName("t")
    var timestamp: Long = 0
}
