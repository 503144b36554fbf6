/*
 * Describes the profile fields carried in a Firebase Realtime Database user event, each mapped by
 * @PropertyName to a short key. Every field is nullable, so keys missing from a snapshot stay
 * null.
 */
package com.draralin.api.json.user.event

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class Payload(
    @PropertyName("pi") @JvmField var profileImageUrl: String? = null,
    @PropertyName("pit")@JvmField  var profileThumbnailUrl: String? = null,
    @PropertyName("n")@JvmField  var name: String? = null,
    @PropertyName("pa")@JvmField  var profileAudioUrl: String? = null,
    @PropertyName("pal")@JvmField  var profileAudioLength: Float? = null,
    @PropertyName("pt")@JvmField  var profileText: String? = null,
    @PropertyName("h")@JvmField  var horoscope: String? = null,
    @PropertyName("cn")@JvmField  var country: String? = null,
    @PropertyName("dt")@JvmField  var distanceToMe: Long? = null,
    @PropertyName("by")@JvmField  var birthYear: Int? = null
) {
    /**
     * Gives the Firebase mapper the no-argument constructor it calls before it fills the fields.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null)
}
