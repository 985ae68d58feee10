/*
 * Blends two ARGB colors linearly, one channel at a time, by a fraction.
 */
package cn.talneno.core.utils

import android.graphics.Color

object ColorUtils {

    fun getCurrentColor(fraction: Float, startColor: Int, endColor: Int): Int {
        val startA = Color.alpha(startColor)
        val startR = Color.red(startColor)
        val startG = Color.green(startColor)
        val startB = Color.blue(startColor)

        val endA = Color.alpha(endColor)
        val endR = Color.red(endColor)
        val endG = Color.green(endColor)
        val endB = Color.blue(endColor)

        // Each channel moves fraction of the way from start to end and is truncated. For example,
        // start 0, end 255 and fraction 0.5 give 127.5, which becomes 127. Fraction 0 gives
        // startColor and 1 gives endColor.
        val currentA = (startA + fraction * (endA - startA)).toInt()
        val currentR = (startR + fraction * (endR - startR)).toInt()
        val currentG = (startG + fraction * (endG - startG)).toInt()
        val currentB = (startB + fraction * (endB - startB)).toInt()

        return Color.argb(currentA, currentR, currentG, currentB)
    }
}
