/*
 * Formats a past date relative to now: within a day from the raw millisecond difference in minutes
 * or hours, then by calendar days up to a week, then as month-day, or full date for another year.
 */
package cn.talneno.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 相对时间：刚刚、N分钟前、N小时前、昨天、N天前，更早的显示日期
 */
object RelativeDateFormat {

    private const val ONE_MINUTE = 60 * 1000L
    private const val ONE_HOUR = 60 * ONE_MINUTE
    private const val ONE_DAY = 24 * ONE_HOUR

    fun format(date: Date?): String {
        if (date == null) return ""
        val now = Date()
        // A date in the future gives a negative delta and is shown as 刚刚.
        val delta = now.time - date.time
        if (delta < ONE_MINUTE) return "刚刚"
        // Integer division truncates: 119 seconds gives 1分钟前, 59 minutes gives 59分钟前.
        if (delta < ONE_HOUR) return "${delta / ONE_MINUTE}分钟前"
        if (delta < ONE_DAY) return "${delta / ONE_HOUR}小时前"

        // 超过一天按自然日计算
        val days = (startOfDay(now) - startOfDay(date) + ONE_DAY / 2) / ONE_DAY
        // days can only be 0 when a daylight-saving shift stretches a day, so <= 1 keeps that case
        // as 昨天.
        if (days <= 1) return "昨天"
        if (days < 7) return "${days}天前"

        // Year is read in the default time zone, matching startOfDay.
        val pattern = if (yearOf(date) == yearOf(now)) "MM-dd" else "yyyy-MM-dd"
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    private fun startOfDay(date: Date): Long {
        val c = Calendar.getInstance()
        c.time = date
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    private fun yearOf(date: Date): Int {
        val c = Calendar.getInstance()
        c.time = date
        return c.get(Calendar.YEAR)
    }
}
