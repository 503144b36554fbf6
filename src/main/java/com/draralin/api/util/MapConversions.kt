/*
 * Converts maps to an Android Bundle or an org.json JSONObject, and converts JSON back to plain
 * maps and lists. The two Bundle converters put each supported value type under its key and throw
 * IllegalArgumentException on any other type. They differ only in booleans and collections.
 * ageBracket maps an age to a short label.
 */
package com.draralin.api.util

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Converts the map into a [Bundle], skipping null values.
 * Booleans are stored as 0/1 and collections as joined strings.
 */
fun <V> Map<String, V>.toBundle(): Bundle {
    // The map's size is passed as the Bundle's starting capacity.
    val dat = Bundle(size)
    entries.forEach { (name, value) ->
        when (value) {
            // Null values are dropped, so the key is missing from the Bundle.
            null                        -> { }
            is CharSequence             -> dat.putCharSequence(name, value)
            is Int                      -> dat.putInt(name, value)
            is Long                     -> dat.putLong(name, value)
            is Double                   -> dat.putDouble(name, value)
            is Float                    -> dat.putFloat(name, value)
            is Boolean                  -> dat.putInt(name, if (value) 1 else 0)
            is Date                     -> dat.putLong(name, value.time)
            is Char                     -> dat.putChar(name, value)
            is Collection<*>            -> dat.putCharSequence(name, value.joinToString())
            else                        -> throw IllegalArgumentException("$value for key:$name is of a type that is not currently supported")
        }
    }
    // Example: mapOf("on" to true, "tags" to listOf("a", "b")) gives on=1 and tags="a, b", because
    // joinToString uses ", ".
    return dat
}

/**
 * Like [toBundle], but stores booleans as booleans and rejects collections
 * unless [allowCollections] is set.
 */
fun <V> Map<String, V>.toBundleStrict(allowCollections: Boolean): Bundle {
    val dat = Bundle(size)
    entries.forEach { (name, value) ->
        when (value) {
            null                        -> { }
            is CharSequence             -> dat.putCharSequence(name, value)
            is Int                      -> dat.putInt(name, value)
            is Long                     -> dat.putLong(name, value)
            is Double                   -> dat.putDouble(name, value)
            is Float                    -> dat.putFloat(name, value)
            is Boolean                  -> dat.putBoolean(name, value)
            is Date                     -> dat.putLong(name, value.time)
            is Char                     -> dat.putChar(name, value)
            is Collection<*>            -> {
                // Collections are joined with ", " only when allowed; otherwise they fail like any
                // unsupported type.
                if (allowCollections) { dat.putCharSequence(name, value.joinToString()) }
                else throw IllegalArgumentException("$value for key:$name is of a type that is not currently supported")
            }
            else                        -> throw IllegalArgumentException("$value for key:$name is of a type that is not currently supported")
        }
    }
    return dat
}

/**
 * Wraps the map in a [JSONObject]; [allowCollections] is not used.
 */
fun <V> Map<String, V>.toJsonObject(allowCollections: Boolean): JSONObject {
    // Nested values are handled by JSONObject's own map constructor.
    return JSONObject(this)
}

/**
 * Example: 33 falls in 31..35 and gives "~35". Ages 41 to 50 share one label, and any age outside
 * 16..50 reaches the else branch.
 */
fun ageBracket(age: Int): String =
    when {
        age in 16..20 -> "~20"
        age in 21..25 -> "~25"
        age in 26..30 -> "~30"
        age in 31..35 -> "~35"
        age in 36..40 -> "~40"
        age in 41..50 -> "~50"
        else          -> ">50"
    }

fun <T> JSONObject.toMap(): Map<String, T> {
    // Each key maps to its value, with nested objects and arrays converted recursively; the cast
    // to T is unchecked, so a wrong T fails only where a value is used.
    return keys().asSequence().associateWith {
        when (val value = get(it)) {
            is JSONArray  -> value.toList<T>()
            is JSONObject -> value.toMap<T>()
            else          -> value
        } as T
    }
}

fun <T> JSONArray.toList(): List<T> {
    // Walks indices 0 until length(), converting nested values as toMap does and keeping order.
    return (0 until length()).map {
        when (val value = get(it)) {
            is JSONArray  -> value.toList<T>()
            is JSONObject -> value.toMap<T>()
            else          -> value
        } as T
    }
}
