/*
 * Date helpers for day keys, midnight boundaries, relative day labels and clock times. All of them
 * use the device's default time zone through Calendar and SimpleDateFormat.
 */
package com.quadabex.study.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Dates {
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val hmFmt = SimpleDateFormat("HH:mm", Locale.CHINA)

    /**
     * The formatter instance is shared and SimpleDateFormat is not thread-safe, so formatting
     * locks on it.
     */
    fun dayKey(t: Long = now()): String = synchronized(dayFmt) { dayFmt.format(Date(t)) }

    fun startOfDay(t: Long = now()): Long {
        val c = Calendar.getInstance().apply {
            timeInMillis = t
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return c.timeInMillis
    }

    /** 与当前时间相差的天数相对表达 */
    fun relative(t: Long): String {
        // Rounding absorbs 23- or 25-hour days around clock changes.
        val today = startOfDay()
        // Both ends are midnight, so the rounded quotient counts whole days, e.g. two days ahead gives 2.
        val diff = Math.round((startOfDay(t) - today) / 86_400_000.0).toInt()
        return when {
            diff == 0 -> "今天"
            diff == 1 -> "明天"
            diff > 1 -> "$diff 天后"
            diff == -1 -> "昨天"
            else -> "${-diff} 天前"
        }
    }

    fun time(t: Long): String = hmFmt.format(Date(t))

    /**
     * Times at or before now get the unscheduled label instead of a relative day.
     */
    fun reviewDate(t: Long): String = if (t <= now()) "待安排" else relative(t)

    /**
     * Adds fixed 24-hour blocks. For example, days = 2 adds 172,800,000 ms.
     */
    fun addDays(t: Long, days: Int): Long = t + days * 86_400_000L
}
