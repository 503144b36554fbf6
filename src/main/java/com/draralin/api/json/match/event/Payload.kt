package com.draralin.api.json.match.event

import com.google.firebase.database.g
import com.google.firebase.database.i

import kotlin.jvm.JvmField

@g
class Payload {
    @JvmField
    @i("cc")
    var competitionCount: Int? = null

    @JvmField
    @i("s")
    var status: String? = null
}
