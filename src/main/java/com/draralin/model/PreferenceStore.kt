/*
 * Declares a key-value preference store with typed put and get methods by key, and get variants
 * that take a caller-supplied default. It also has one setter for each kind of last event time
 * (match, room, competition, message, user) and a lookup of the user id.
 */
package com.draralin.model

interface PreferenceStore {
    fun putString(key: String, value: String)
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun putBoolean(key: String, value: Boolean)
    fun putStringSet(key: String, value: Set<String>)
    fun getLong(key: String): Long
    fun getLongOrDefault(key: String, default: Long): Long
    fun getString(key: String): String
    /**
     * The only getter whose default and result may be null.
     */
    fun getStringOrDefault(key: String, default: String?): String?
    fun getStringSet(key: String): Set<String>
    fun getBoolean(key: String): Boolean
    fun getBooleanOrDefault(key: String, default: Boolean): Boolean
    fun getInt(key: String): Int

    fun setMatchLastEventTime(time: Long)
    fun setRoomLastEventTime(time: Long)
    fun setCompetitionLastEventTime(time: Long)
    fun setMessageLastEventTime(time: Long)
    fun setUserLastEventTime(time: Long)

    fun getUserId(): String

    companion object
}
