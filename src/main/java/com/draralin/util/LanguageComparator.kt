/*
 * Case-sensitive natural String order, used to sort language names.
 */
package com.draralin.util

internal object LanguageComparator : Comparator<String> {
    override fun compare(lhs: String, rhs: String) = lhs.compareTo(rhs)
}
