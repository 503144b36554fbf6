package com.draralin.api.json.competition.event

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * A new competition under its own key: the id is that key, set by the reader, and "t" is the time.
 */
@IgnoreExtraProperties
class CompetitionUpdate {

    var id: String = ""

    /**
     * A snapshot without "t" leaves this at 0, indistinguishable from a real zero time.
     */
    @JvmField
    @PropertyName("t")
    var timestamp: Long = 0
}
