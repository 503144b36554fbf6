/*
 * Returns the parsed profile image when one is given. Otherwise it builds a default image URI from
 * the gender code and the id's hash mod 9, giving indices 0 to 8.
 */
package com.draralin.util

import android.net.Uri

object ProfileImages {
    private val genderCodes = mapOf("Female" to "f", "Male" to "m")
    fun getProfileImageUri(id:String, gender:String, profileImage: String?): Uri {
        return profileImage?.let { Uri.parse(profileImage) } ?: getDefaultProfileImage(gender, Math.abs(id.hashCode()) % 9)
    }

    fun getDefaultProfileImage(gender: String, index: Int): Uri = Uri.parse("https://cf.app.example/assets/default_user_profile/${genderCodes[gender]}$index.webp")
}
