/*
 * Formats timestamps as localized text, with a day-part prefix from TimePrefix chosen by hour.
 * toFriendlyData also adds a relative-day label by comparing day-of-year with the current
 * calendar. Other helpers test two timestamps for the same day and format seconds as a clock using
 * getTimeFormat.
 */
package cn.talneno.core.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * A zero receiver means now. In the same or a later year, more than 6 days back prints the full
 * date, 2 to 6 days the weekday name, 1 day the yesterday label, and anything else the today
 * label.
 */
fun Long.toFriendlyData(): String {
    val now = Calendar.getInstance()
    var timestamp = this
    if (timestamp == 0L) {
        timestamp = now.timeInMillis
    }
    val c = Calendar.getInstance()
    c.timeInMillis = timestamp
    val hour = c.get(Calendar.HOUR_OF_DAY)
    // Hours 0–4 pick index 0, 5–11 index 1, 12 index 2 and 13–23 index 3; 14:05 gives index 3, and
    // hh prints 02.
    val timePrefix: String = when {
        hour < 5 -> TimePrefix[0]
        hour < 12 -> TimePrefix[1]
        hour < 13 -> TimePrefix[2]
        else -> TimePrefix[3]
    }
    if (now.get(Calendar.YEAR) - c.get(Calendar.YEAR) <= 0) {
        if (now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) > 6) {
            return SimpleDateFormat("yyyy-MM-dd $timePrefix hh:mm").format(c.time)
        }
        val diff = now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR)
        if (diff > 1) {
            return SimpleDateFormat("EEEE $timePrefix hh:mm").format(c.time.time)
        }
        if (diff > 0) {
            return "昨天" + SimpleDateFormat(" $timePrefix hh:mm").format(c.time)
        }
        return "今天" + SimpleDateFormat(" $timePrefix hh:mm").format(c.time)
    } else {
        return SimpleDateFormat("yyyy-MM-dd $timePrefix hh:mm").format(c.time)
    }
}

/**
 * 在同一天且间隔在5分钟内
 */
fun Long.isCloseEnoughFrom(other: Long?): Boolean {
    // Compares this minus other in whole seconds, so other = this - 299,999 ms passes as 299
    // seconds.
    return (isSameDayFrom(other) && (this - (other
        ?: 0L)) / 1000 < 5 * 60)
}

/**
 * 在同一天内
 */
fun Long.isSameDayFrom(other: Long?): Boolean {
    // A null other, or one more than a day after this, fails before the calendar check.
    if (other == null || other - this > 24 * 60 * 60 * 1000) {
        return false
    }
    val curCal = Calendar.getInstance()
    curCal.timeInMillis = this
    val nextCal = Calendar.getInstance()
    nextCal.timeInMillis = other
    return curCal.get(Calendar.YEAR) == nextCal.get(Calendar.YEAR) && curCal.get(Calendar.DAY_OF_YEAR) - nextCal.get(Calendar.DAY_OF_YEAR) == 0
}

fun Long.toDayDividerContent(): String {
    return SimpleDateFormat("yyyy-MM-dd").format(Date(this))
}

fun Long.getDndTime(): String {
    // The receiver is in seconds; 0 gives an empty string.
    var timestamp = this * 1000
    if (timestamp == 0L) {
        return ""
    }
    val c = Calendar.getInstance()
    c.timeInMillis = timestamp

    val hour = c.get(Calendar.HOUR_OF_DAY)
    val timePrefix: String = when {
        hour < 5 -> TimePrefix[0]
        hour < 12 -> TimePrefix[1]
        hour < 13 -> TimePrefix[2]
        else -> TimePrefix[3]
    }

    return SimpleDateFormat("M/d $timePrefix hh:mm").format(c.time)
}

val TimePrefix: Array<String> = arrayOf(
    "凌晨", "上午", "中午", "下午"
)

/**
 * The receiver counts seconds; 3725 gives "01:02:05".
 */
fun Long.toHMS(): String =
    (this / 3600).getTimeFormat() + ":" + (this % 3600 / 60).getTimeFormat() + ":" + (this % 60).getTimeFormat()
