/*
 * Lifecycle states of a match, whose names are what MatchRecord.status stores.
 */
package com.draralin.api.db.match

enum class Status {
    Init,       //初始化状态
    Finish,
    Expire      //已过期
}
