package com.draralin.api.json.message.event

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * A message event under a room's key: the id is that key, set by the reader, and "t" is the time.
 */
@IgnoreExtraProperties
class MessageUpdate {

    var id: String = ""

    /**
     * A snapshot without "t" leaves this at 0, indistinguishable from a real zero time.
     */
    @JvmField
    @PropertyName("t")
    var timestamp: Long = 0
}
