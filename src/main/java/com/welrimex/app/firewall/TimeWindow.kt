package com.welrimex.app.firewall

/**
 * A daily time window, e.g. "block when on mobile, Mon-Fri, 08:00-15:00".
 * [days] values use Calendar.DAY_OF_WEEK (1=Sun..7=Sat). An empty [days] set
 * means "every day" — so a plain "every night from midnight to 07:00" rule
 * doesn't need to spell out all seven.
 */
data class TimeWindow(
    val startMin: Int,
    val endMin: Int,
    val days: Set<Int> = emptySet(),
) {
    /** Handles wrap-around windows (e.g. 22:00-07:00) correctly; the end minute is exclusive. */
    fun contains(minuteOfDay: Int, dayOfWeek: Int): Boolean {
        // An empty days set skips the day test.
        if (days.isNotEmpty() && dayOfWeek !in days) return false
        // Equal start and end match no minute. Start 1320, end 420 matches 1320..1439 and 0..419.
        return if (startMin <= endMin) {
            minuteOfDay >= startMin && minuteOfDay < endMin
        } else {
            minuteOfDay >= startMin || minuteOfDay < endMin
        }
    }
}
