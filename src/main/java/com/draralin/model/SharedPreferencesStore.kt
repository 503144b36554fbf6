/*
 * Implements the preference store over the app's default SharedPreferences. Each put opens an
 * editor and saves in the background with apply. Each plain get falls back to 0, false, an empty
 * string or an empty set when the key is missing. All five last event time setters share one
 * helper that only moves a stored time forward.
 */
package com.draralin.model

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import java.util.HashSet

class SharedPreferencesStore(context: Context) : PreferenceStore {
    private val sharedPreference: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun putString(key: String, value: String) { sharedPreference.edit().putString(key, value).apply() }
    override fun putInt(key: String, value: Int) { sharedPreference.edit().putInt(key, value).apply() }
    override fun putLong(key: String, value: Long) { sharedPreference.edit().putLong(key, value).apply() }
    override fun putBoolean(key: String, value: Boolean) { sharedPreference.edit().putBoolean(key, value).apply() }
    override fun putStringSet(key: String, value: Set<String>) { sharedPreference.edit().putStringSet(key, value).apply() }
    override fun getLong(key: String): Long { return sharedPreference.getLong(key, 0) }
    override fun getLongOrDefault(key: String, default: Long): Long { return sharedPreference.getLong(key, default) }
    override fun getString(key: String): String { return getStringOrDefault(key, "")!! }
    override fun getStringOrDefault(key: String, default: String?): String? { return sharedPreference.getString(key, default) }
    override fun getStringSet(key: String): Set<String> { return sharedPreference.getStringSet(key, HashSet<String>()) }
    override fun getBoolean(key: String): Boolean { return sharedPreference.getBoolean(key, false) }
    override fun getBooleanOrDefault(key: String, default: Boolean): Boolean { return sharedPreference.getBoolean(key, default) }
    override fun getInt(key: String): Int { return sharedPreference.getInt(key, 0) }

    override fun setMatchLastEventTime(time: Long) { updateLastEventTime("match_last_event_time", time) }
    override fun setRoomLastEventTime(time: Long) { updateLastEventTime("room_last_event_time", time) }
    override fun setCompetitionLastEventTime(time: Long) { updateLastEventTime("competition_last_event_time", time) }
    override fun setMessageLastEventTime(time: Long) { updateLastEventTime("message_last_event_time", time) }
    override fun setUserLastEventTime(time: Long) { updateLastEventTime("user_last_event_time", time) }

    /**
     * The !! throws a NullPointerException when nothing is stored under user_id, so this must only
     * be called once the id has been saved.
     */
    override fun getUserId(): String { return getStringOrDefault("user_id", null)!! }

    private fun updateLastEventTime(key: String, time: Long) {
        // Writes one more than the given time, and only when that time is later than the stored
        // one (0 when missing): with 500 stored, 700 writes 701, and a later 701 or 400 leaves 701
        // unchanged.
        if (time > getLongOrDefault(key, 0)) {
            putLong(key, time + 1)
        }
    }
}
