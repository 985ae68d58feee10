/*
 * Draws the span's drawable so that its vertical middle sits on the middle of the text between
 * ascent and descent, rather than on the baseline.
 */
package cn.talneno.core.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ImageSpan

/**
 * 描述: 与文字垂直居中的图片 Span
 */
class CenteredImageSpan(context: Context, resourceId: Int) : ImageSpan(context, resourceId) {

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val d = drawable
        val fm = paint.fontMetricsInt
        // Example: baseline y is 100, ascent is -30, descent is 10, and the drawable is 20 high.
        // Then 100 + (-20)/2 - 10 = 80, so the image covers 80 to 100 around the text middle at
        // 90. Integer division drops any half pixel.
        val transY = y + (fm.descent + fm.ascent) / 2 - d.bounds.height() / 2
        canvas.save()
        canvas.translate(x, transY.toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
