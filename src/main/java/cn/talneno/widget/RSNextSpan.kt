/*
 * Paints a rounded background behind the characters from startIndex up to endIndex, one laid-out
 * line per drawBackground call. Each call clips the range to its line, measures the clipped part
 * with the given paint and fills a rectangle there. Corners are rounded only on the side where the
 * range really starts or ends.
 */
package cn.talneno.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.style.LineBackgroundSpan

import cn.talneno.core.extensions.asDp

import kotlin.math.roundToInt

class RSNextSpan(
    var backgroundColor: Int,
    val startIndex: Int,
    val endIndex: Int
) :
    LineBackgroundSpan {
    override fun drawBackground(
        c: Canvas,
        p: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        lineNum: Int
    ) {
        val lineStart = start.coerceAtLeast(startIndex)
        val lineEnd = end.coerceAtMost(endIndex)
        // Lines outside the range give an empty interval and draw nothing.
        if (lineStart < lineEnd) {
            // Leaves a 1dp gap between lines, but not above the first line or below the last line
            // of the text.
            val topOffset = if (lineNum == 0) 0 else 1.asDp()
            val bottomOffset = if (end == text.length) 0 else 1.asDp()
            val radius = 4.asDp()
            val offsetX = p.measureText(text, start, lineStart)
            val lineEndX = offsetX + p.measureText(text, lineStart, lineEnd).roundToInt()

            val color = p.color
            val path = Path()
            val leftTopRadius = if (lineStart == startIndex) radius.toFloat() else 0F
            val rightBottomRadius = if (lineEnd == endIndex) radius.toFloat() else 0F
            val rect = RectF(offsetX, top + topOffset.toFloat(), lineEndX, bottom - bottomOffset.toFloat())
            // Radii run top-left, top-right, bottom-right, bottom-left as x,y pairs. So both left
            // corners round only where the range starts, and both right corners only where it
            // ends.
            val radiusArray = floatArrayOf(
                leftTopRadius,
                leftTopRadius,
                rightBottomRadius,
                rightBottomRadius,
                rightBottomRadius,
                rightBottomRadius,
                leftTopRadius,
                leftTopRadius
            )
            p.color = backgroundColor
            path.addRoundRect(rect, radiusArray, Path.Direction.CW)
            c.drawPath(path, p)
            // Restores the caller's paint color so later drawing with p is unaffected.
            p.color = color
        }
    }
}
