/*
 * Supplies the current Date and converts a Date to whole Unix seconds.
 */
package com.draralin.api.time

import java.util.Date

fun now(): Date {
    return Date()
}

fun Date.toUnixSeconds(): Long {
    // 1500 ms becomes 1.5, and toLong truncates that to 1.
    return (time / 1_000.0).toLong()
}
