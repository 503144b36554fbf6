/*
 * Wraps Firebase value snapshots in a sealed type whose one case, DataChanged, is what
 * observeValue emits for each snapshot delivered.
 */
package com.draralin.api

import com.google.firebase.database.DataSnapshot

sealed class ValueEvent(private val type: Type, open val snapshot: DataSnapshot) {
    enum class Type {
        DATA_CHANGE
    }

    class DataChanged(snapshot: DataSnapshot)
        : ValueEvent(ValueEvent.Type.DATA_CHANGE, snapshot)

    override fun toString(): String {
        return buildString {
            append("data", "${snapshot.key}:${snapshot.value}")
        }
    }
}
