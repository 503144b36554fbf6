/*
 * Role names whose text Member compares with its role string.
 */
package com.draralin.api.db.room

enum class MemberType {
    Guest,
    Member,
    Outcast,
}
