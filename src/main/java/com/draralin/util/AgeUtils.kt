package com.draralin.util

import java.util.Calendar

/**
 * Based on the device's current calendar year, so a future year gives a negative result.
 */
fun yearsSince(year: Int): Int = Calendar.getInstance().get(Calendar.YEAR) - year

fun formatYearsSince(year: Int): String = yearsSince(year).toString()

fun randomIndex(bound: Int, startAtOne: Boolean): Int {
    // The random base is 0 to 99, so bounds above 100 never reach their upper values; startAtOne
    // shifts the range up by one.
    return (Math.random() * 100).toInt() % bound + if (startAtOne) 1 else 0
}
