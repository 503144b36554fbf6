package com.draralin.util

object DurationFormatter {
    /**
     * Whole minutes and zero-padded seconds, truncated as the match list shows them: 125.7 s gives
     * "2:05".
     */
    fun format(seconds: Float): String {
        val total = seconds.toInt()
        // There is no hour field: 3725 s gives "62:05".
        return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
    }

    /**
     * A player position in milliseconds; the -1 of a missing player gives "0:00".
     */
    fun format(millis: Long): String = format(millis / 1000f)
}
