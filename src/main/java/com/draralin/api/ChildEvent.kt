/*
 * Child-level Firebase query updates as a sealed hierarchy, each subclass fixing its Type tag and
 * carrying the snapshot plus, where the callback supplies one, the preceding sibling's key;
 * ChildListener builds them after matching tags.
 */
package com.draralin.api

import com.google.firebase.database.DataSnapshot

sealed class ChildEvent(private val type: Type, val snapshot: DataSnapshot, open val prevKey: String?) {
    enum class Type {
        CHILD_MOVED,
        CHILD_CHANGED,
        CHILD_ADDED,
        CHILD_REMOVED
    }

    class ChildMoved(snapshot: DataSnapshot, override val prevKey: String?)
        : ChildEvent(ChildEvent.Type.CHILD_MOVED, snapshot, null)

    class ChildChanged(snapshot: DataSnapshot, prevKey: String?)
        : ChildEvent(ChildEvent.Type.CHILD_CHANGED, snapshot, prevKey)

    class ChildAdded(snapshot: DataSnapshot, prevKey: String?)
        : ChildEvent(ChildEvent.Type.CHILD_ADDED, snapshot, prevKey)

    class ChildRemoved(snapshot: DataSnapshot)
        : ChildEvent(ChildEvent.Type.CHILD_REMOVED, snapshot, null)

    /**
     * The vararg append joins its strings with no separator, so key a, value 1 and prevKey p give
     * prev_keypdataa:1.
     */
    override fun toString(): String {
        return buildString {
            prevKey?.let {
                append("prev_key", it)
            }
            append("data", "${snapshot.key}:${snapshot.value}")
        }
    }
}
