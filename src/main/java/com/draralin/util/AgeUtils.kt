package com.draralin.util

import java.util.Calendar

/**
 * Based on the device's current calendar year, so a future year gives a negative result.
 */
fun yearsSince(year: Int): Int = Calendar.getInstance().get(Calendar.YEAR) - year

fun formatYearsSince(year: Int): String = yearsSince(year).toString()

/** Whether this year's birthday of a "YYYY-MM-DD" date, split on "-", is still ahead today. */
fun birthdayAhead(parts: List<String>): Boolean {
    val today = Calendar.getInstance()
    return parts.size == 3 && (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH) <
            parts[1].toInt() * 100 + parts[2].toInt()
}

fun randomIndex(bound: Int, startAtOne: Boolean): Int {
    // The random base is 0 to 99, so bounds above 100 never reach their upper values; startAtOne
    // shifts the range up by one.
    return (Math.random() * 100).toInt() % bound + if (startAtOne) 1 else 0
}
