/*
 * Drops empty event lists, such as quiet buffer windows.
 */
package com.draralin.api

import io.reactivex.functions.Predicate

object NotEmptyFilter : Predicate<List<ChildEvent>> {
    override fun test(it: List<ChildEvent>) =
            it.isNotEmpty()
}
