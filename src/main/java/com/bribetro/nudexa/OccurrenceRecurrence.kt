/*
 * Computes the timestamps of a reminder's occurrences from an anchor time, an optional JSON repeat
 * rule and a time-zone ID. The method at(index) turns an occurrence number into epoch
 * milliseconds: index 0 is always the anchor, and later indexes follow the daily, weekly, monthly,
 * yearly or fixed-interval rule. indexAtOrBefore and next are built only on at(), so they rely on
 * at() growing as the index grows.
 */
package com.bribetro.nudexa

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

class OccurrenceRecurrence(private val anchor: Long, private val rule: JSONObject?, zone: String) {
    private val timezone = TimeZone.getTimeZone(zone)
    /**
     * Each call returns a new Calendar set to the anchor, so the changes made by one at() call
     * never leak into another.
     */
    private fun calendar(): Calendar = Calendar.getInstance(timezone).apply { timeInMillis = anchor }

    val repeating: Boolean get() = rule != null

    fun at(index: Int): Long {
        require(index >= 0)
        if (index == 0) return anchor
        val recurrence = rule ?: return Long.MAX_VALUE
        // An interval that is missing, zero or negative is treated as 1.
        val interval = recurrence.optInt("interval", 1).coerceAtLeast(1)
        val calendar = calendar()
        when (recurrence.getString("kind")) {
            "daily" -> calendar.add(Calendar.DAY_OF_MONTH, Math.multiplyExact(index, interval))
            "weekly" -> {
                val weekdays = recurrence.getJSONArray("weekdays")
                // Duplicates are dropped and the days are sorted, so the index arithmetic below
                // can walk the list in order.
                val selected = (0 until weekdays.length()).map(weekdays::getInt).distinct().sorted()
                require(selected.isNotEmpty() && selected.all { it in 1..7 })
                // Weekday of the anchor with Monday = 1 … Sunday = 7
                val current = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
                val later = selected.filter { it > current }
                // Example: anchor on a Wednesday (current 3), weekdays [1, 5], interval 1. Index 1
                // gives 5 - 3 = 2 days (Friday). Index 2 gives extra 0, so 7 + 1 - 3 = 5 days
                // (next Monday). Index 3 gives extra 1, so 7 + 5 - 3 = 9 days.
                val days = if (index <= later.size) {
                    later[index - 1] - current
                } else {
                    val extra = index - later.size - 1
                    (extra / selected.size + 1) * interval * 7 +
                        selected[extra % selected.size] -
                        current
                }
                calendar.add(Calendar.DAY_OF_MONTH, days)
            }
            "monthly" -> {
                // Moving to day 1 before adding months keeps a 31st anchor from rolling into the
                // following month. The requested day is then capped at the month's length, so day
                // 31 becomes the 28th or 29th in February.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.MONTH, Math.multiplyExact(index, interval))
                calendar.set(
                    Calendar.DAY_OF_MONTH,
                    recurrence.getInt("day").coerceAtMost(calendar.getActualMaximum(Calendar.DAY_OF_MONTH)),
                )
            }
            "yearly" -> {
                // The month comes from the rule, not from the anchor. A day of 29 in February is
                // capped to 28 in non-leap years.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.YEAR, Math.multiplyExact(index, interval))
                calendar.set(Calendar.MONTH, recurrence.getInt("month") - 1)
                calendar.set(
                    Calendar.DAY_OF_MONTH,
                    recurrence.getInt("day").coerceAtMost(calendar.getActualMaximum(Calendar.DAY_OF_MONTH)),
                )
            }
            "interval" -> {
                val every = recurrence.getInt("every").coerceAtLeast(1)
                // Minutes and hours add a fixed number of milliseconds. Days go through the
                // Calendar, which keeps the wall-clock time across daylight-saving changes.
                return when (recurrence.getString("unit")) {
                    "minutes" -> Math.addExact(anchor, index.toLong() * every * 60_000L)
                    "hours" -> Math.addExact(anchor, index.toLong() * every * 3_600_000L)
                    "days" -> {
                        calendar.add(Calendar.DAY_OF_MONTH, Math.multiplyExact(index, every))
                        calendar.timeInMillis
                    }
                    else -> error("Неизвестная единица повтора")
                }
            }
            else -> error("Неизвестный повтор")
        }
        return calendar.timeInMillis
    }

    /**
     * Returns -1 before the anchor and 0 for a rule-less reminder. Otherwise it returns the
     * largest index whose occurrence is at or before now.
     */
    fun indexAtOrBefore(now: Long): Int {
        if (now < anchor) return -1
        if (!repeating) return 0
        // Grow the upper bound exponentially, then binary-search the last index not after now
        var high = 1
        // The bound doubles (1, 2, 4, …) until at(high) is after now. This keeps at(low) <= now <
        // at(high) true for the binary search.
        while (at(high) <= now) {
            require(high < Int.MAX_VALUE / 2) { "Интервал вне диапазона" }
            high *= 2
        }
        var low = 0
        while (low + 1 < high) {
            val middle = low + (high - low) / 2
            if (at(middle) <= now) low = middle else high = middle
        }
        return low
    }

    /**
     * If after is before the anchor, the index is -1, so the result is the anchor itself. A
     * reminder without a rule always gets Long.MAX_VALUE.
     */
    fun next(after: Long): Long = if (repeating) at(indexAtOrBefore(after) + 1) else Long.MAX_VALUE
}
