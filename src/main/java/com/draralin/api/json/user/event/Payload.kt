package com.draralin.api.json.user.event

import com.google.firebase.database.g
import com.google.firebase.database.i

@g
data class Payload(
    @i(a = "pi") @JvmField var profileImageUrl: String? = null,
    @i(a = "pit")@JvmField  var profileThumbnailUrl: String? = null,
    @i(a = "n")@JvmField  var name: String? = null,
    @i(a = "pa")@JvmField  var profileAudioUrl: String? = null,
    @i(a = "pal")@JvmField  var profileAudioLength: Float? = null,
    @i(a = "pt")@JvmField  var profileText: String? = null,
    @i(a = "h")@JvmField  var horoscope: String? = null,
    @i(a = "cn")@JvmField  var country: String? = null,
    @i(a = "dt")@JvmField  var distanceToMe: Long? = null,
    @i(a = "by")@JvmField  var birthYear: Int? = null
) {
    /**
     * Builds a payload with all ten fields null.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null)
}
