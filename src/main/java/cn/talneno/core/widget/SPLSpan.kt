/*
 * Paints a rounded background behind the characters from startIndex up to endIndex, a range that
 * may run across several lines. Android calls drawBackground once for each line, and each call
 * clips the range to that line and draws only its own piece. Only the ends where the range really
 * starts or ends get rounded corners.
 */
package cn.talneno.core.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.style.LineBackgroundSpan
import cn.talneno.core.extensions.asDp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class SPLSpan(var backgroundColor: Int, val startIndex: Int, val endIndex: Int) : LineBackgroundSpan {

    override fun drawBackground(c: Canvas,
                                p: Paint,
                                left: Int,
                                right: Int,
                                top: Int,
                                baseline: Int,
                                bottom: Int,
                                text: CharSequence,
                                start: Int,
                                end: Int,
                                lnum: Int) {
        val emptySpace = 4.asDp()

        val lineStartIndex = max(start, startIndex)
        val lineEndIndex = min(end, endIndex)

        if (lineStartIndex < lineEndIndex) {
            var top_padding = 0
            if (lnum != 0) top_padding = 1.asDp()
            var bottom_padding = 0
            // A gap of 1.asDp() is kept above every line but the first and below every line but
            // the last, so that pieces on adjacent lines don't touch.
            if (end != text.length) bottom_padding = 1.asDp()

            val measuredX = p.measureText(text, start, lineStartIndex)
            val lineEndX = measuredX + p.measureText(text, lineStartIndex, lineEndIndex).roundToInt()

            val origin = p.color


            val path = Path()
            val rectF = RectF(measuredX, top.toFloat() + top_padding, lineEndX, (bottom - bottom_padding).toFloat())
            // round only the corners where the span itself starts or ends
            val leftRadius = if (lineStartIndex == startIndex) emptySpace.toFloat() else 0f
            val rightRadius = if (lineEndIndex == endIndex) emptySpace.toFloat() else 0f
            // Path corner radii go in x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left.
            val radii = floatArrayOf(
                    leftRadius, leftRadius,
                    rightRadius, rightRadius,
                    rightRadius, rightRadius,
                    leftRadius, leftRadius
            )

            p.color = backgroundColor
            path.addRoundRect(rectF, radii, Path.Direction.CW)
            c.drawPath(path, p)

            // The paint is shared with text drawing, so its colour is put back.
            p.color = origin
        }
    }
}
