/*
 * Firebase model nested under a match event, holding competition count ("cc") and status ("s"),
 * both left null when absent.
 */
package com.draralin.api.json.match.event

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

import kotlin.jvm.JvmField

@IgnoreExtraProperties
class Payload {
    @JvmField
    @PropertyName("cc")
    var competitionCount: Int? = null

    @JvmField
    @PropertyName("s")
    var status: String? = null
}
