/*
 * Local sending states of a message, stored by name in MessageRecord.status.
 */
package com.draralin.api.db.message

enum class Status {
    Normal,
    Sending,
    SentFail
}
