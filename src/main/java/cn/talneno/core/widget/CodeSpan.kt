/*
 * Draws a bordered, rounded background behind the characters from startIndex to endIndex, on each
 * text line the range touches. For each line it clips the range to that line and measures x
 * positions with the line's paint. It then strokes a border path and fills a second path inset by
 * the border width, and restores the paint color at the end.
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

class CodeSpan(
    /**
     * 背景颜色
     */
    var backgroundColor: Int,
    /**
     * 边框颜色
     */
    var borderColor: Int,
    val startIndex: Int,
    val endIndex: Int
) : LineBackgroundSpan {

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
        currentLineNumber: Int
    ) {
        val vStart = max(start, startIndex)
        val vEnd = min(end, endIndex)

        // The range does not reach this line, so nothing is drawn.
        if (vStart >= vEnd) return

        val padding = asDp(1)
        val borderWidth = asDp(1)
        val corner = asDp(4)

        val s = padding.toFloat()
        // The left edge is the padding plus the width of the line's text before the range, plus
        // half the stroke width.
        val l =
            (s + p.measureText(text, start, vStart)) + borderWidth / 2
        val r =
            l + p.measureText(text, vStart, vEnd).roundToInt()

        val primary = p.color

        val path = Path()

        val bounds = RectF(l, top + s, r, bottom - s)
        val contentBounds = RectF(
            l + borderWidth,
            top + s + borderWidth,
            r - borderWidth,
            bottom - s - borderWidth
        )

        // Only the range's true start and end are rounded. For example, a range from 5 to 20 on a
        // line from 0 to 12 gets a rounded left side and a square right side.
        val radius1 = if (vStart == startIndex) corner.toFloat() else 0F
        val radius2 = if (vEnd == endIndex) corner.toFloat() else 0F

        // The radii go as x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // radius1 sets the left corners and radius2 the right.
        val radiusCorners = arrayOf(
            radius1,
            radius1,
            radius2,
            radius2,
            radius2,
            radius2,
            radius1,
            radius1
        ).toFloatArray()

        p.color = borderColor
        p.style = Paint.Style.STROKE
        p.strokeWidth = borderWidth.toFloat()
        //先画边框
        path.addRoundRect(bounds, radiusCorners, Path.Direction.CW)
        c.drawPath(path, p)

        //绘制内容背景
        p.style = Paint.Style.FILL
        p.color = backgroundColor
        // The path is cleared so the fill does not also cover the border rectangle.
        path.reset()
        path.addRoundRect(contentBounds, radiusCorners, Path.Direction.CW)
        c.drawPath(path, p)

        // Callers reuse this paint, so the original color is put back.
        p.color = primary
    }

}
