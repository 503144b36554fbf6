package com.draralin.api.db

import android.net.Uri
import com.draralin.api.json.user.api.UserJson
import com.draralin.api.json.user.api.UserMe
import com.draralin.util.ProfileImages
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm record of a user.
 */
open class UserRecord() : RealmObject() {
    /**
     * Starts empty; only the two UserJson and UserMe constructors fill it.
     */
    @PrimaryKey
    var id: String = ""
    var gender: String = ""
    var name: String = ""
    /**
     * Stays 0 when the record is built from UserMe, so 0 can mean the year was never set.
     */
    var birthYear: Int = 0
    var avatarUrl: String? = null
    var thumbnailUrl: String? = null
    var audioUrl: String? = null
    var profileAudioLength: Float? = null
    var profileText: String? = null
    var horoscope: String? = null
    var country: String = ""
    var createdAt: Long = 0
    var modifiedAt: Long = 0
    var likeStatus: String? = null
    var distanceToMe: Long? = null

    /**
     * Constructs a new [UserRecord] from [UserJson] data.
     */
    constructor (user: UserJson) : this() {
        this.id = user.id
        this.gender = user.gender
        this.name = user.name
        this.birthYear = user.birthYear
        this.avatarUrl = user.avatarUrl
        this.thumbnailUrl = user.thumbnailUrl
        this.audioUrl = user.audioUrl
        this.profileAudioLength = user.profileAudioLength
        this.profileText = user.profileText
        this.horoscope = user.horoscope
        this.country = user.country
        this.createdAt = user.createdAt
        this.modifiedAt = user.modifiedAt
        this.likeStatus = user.likeStatus
        this.distanceToMe = user.distanceToMe
    }

    /**
     * Constructs a new [UserRecord] from [UserMe] data; the birth year is not copied.
     */
    constructor (me: UserMe) : this() {
        this.id = me.id
        this.gender = me.gender
        this.name = me.name
        // The birth year is skipped here, so a record built from UserMe keeps the default of 0 for
        // it.
        this.avatarUrl = me.avatarUrl
        this.thumbnailUrl = me.thumbnailUrl
        this.audioUrl = me.audioUrl
        this.profileAudioLength = me.profileAudioLength
        this.profileText = me.profileText
        this.horoscope = me.horoscope
        this.country = me.country
        this.createdAt = me.createdAt
        this.modifiedAt = me.modifiedAt
        this.likeStatus = me.likeStatus
        this.distanceToMe = me.distanceToMe
    }

    /**
     * Returns the profile image [android.net.Uri] built from the avatar URL.
     */
    val avatarUri: Uri get() {
        // Passes the id and gender along with the avatar URL, so the result depends on all three,
        // not only on the URL, which may be null.
        return ProfileImages.getProfileImageUri(this.id, this.gender, this.avatarUrl)
    }
    /**
     * Returns the profile image [android.net.Uri] built from the thumbnail URL.
     */
    val thumbnailUri: Uri get() {
        // Same call as getAvatarUri with the thumbnail URL in place of the avatar URL.
        return ProfileImages.getProfileImageUri(this.id, this.gender, this.thumbnailUrl)
    }
    /** Returns null when no audio URL is set. */
    val audioUri: Uri? get() {
        val url = this.audioUrl
        return if (url.isNullOrBlank()) null else Uri.parse(url)
    }
}
