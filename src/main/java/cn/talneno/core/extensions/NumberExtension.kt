/*
 * Provides small conversions for UI code: zero-padding, decimal and file-size strings, dp scaling
 * through system display metrics, boolean-to-View visibility, bit-mask tests, and splitting
 * millisecond durations into days, hours, minutes and seconds.
 */
package cn.talneno.core.extensions

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import java.text.DecimalFormat

val FILE_SIZE_SUFFIX = arrayOf(
        "B",
        "KB",
        "MB",
        "GB",
        "TB"
)

fun Long.getTimeFormat(): String {
    val text = this.toString()
    // Only one-character text is padded, so 5 becomes "05" and 12 stays "12".
    if (text.length == 1) return "0$text"
    return text
}

fun Float?.to2DecimalsString(): String {
    val format = DecimalFormat("0.00")
    return format.format(this?:0f)
}

fun Float.toShortString(): String {
    val format = DecimalFormat("#.#")
    return format.format(this)
}

fun Long?.toFriendlyFileSize(): String {
    // Divides by 1000, capped at TB; 1,500,000 becomes 1500, then 1.5, giving "1.5MB", while
    // exactly 1000 stays "1000B".
    if(this == null) return "0KB"
    var size = this.toFloat()
    var i = 0
    while(size > 1000 && i < FILE_SIZE_SUFFIX.size - 1) {
        size /= 1000
        i++
    }
    return "${size.toShortString()}${FILE_SIZE_SUFFIX[i]}"
}

fun Float?.toDip(): Float? {
    if (this == null) {
        return null
    } else {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this,
            Resources.getSystem().displayMetrics)
    }
}

fun Float.toDip(): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        Resources.getSystem().displayMetrics)
}

/**
 * False gives GONE, or INVISIBLE when gone is false.
 */
fun Boolean.toVisibility(gone: Boolean = true): Int {
    return when {
        this -> View.VISIBLE
        gone -> View.GONE
        else -> View.INVISIBLE
    }
}

fun Boolean.toVisibilityReverse(gone: Boolean = true): Int {
    return (!this).toVisibility(gone)
}

fun Int.andEqual(other: Int): Boolean {
    // True when every bit of other is set in this, as with 6 and 2.
    return this.and(other) == other
}

fun Int.toSpace(): String {
    var result = ""
    repeat(this) {
        result += " "
    }
    return result
}

fun Long.getDays(): Long {
    return (this / (1000 * 60 * 60 * 24)).coerceAtLeast(0)
}

/**
 * 天后的小时
 */
fun Long.getHours(): Long {
    // 90,000,000 ms gives getDays 1, getHours 1 and getHoursPure 25.
    return ((this % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)).coerceAtLeast(0)
}

/**
 * 总小时
 */
fun Long.getHoursPure(): Long {
    return (this / (1000 * 60 * 60)).coerceAtLeast(0)
}

fun Long.getMinutes(): Long {
    return ((this % (1000 * 60 * 60)) / (1000 * 60)).coerceAtLeast(0)
}

fun Long.getSeconds(): Long {
    return ((this % (1000 * 60)) / 1000).coerceAtLeast(0)
}
