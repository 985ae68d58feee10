/*
 * Clickable text span drawn in a normal or pressed color. Its callback gets a long-press flag and
 * the touched View, and a Boolean true tag on that View swallows one event.
 */
package cn.talneno.core.utils

import android.graphics.Color
import android.text.TextPaint
import android.view.View

/**
 * 可点击的Span
 * @param colorInt Int 文字颜色
 * @param colorPressInt Int 按下文字颜色
 * @param onClick Function2<Boolean, View, Unit> 是否为长按点击和具体View
 * @constructor
 */
class AccentClickableWidgetSpan(val colorInt: Int = Color.parseColor("#898FB9"),
                                val colorPressInt: Int = colorInt,
                             val onClick: (Boolean, View) -> Unit) : CoreClickableSpan() {
    var isPressed = false

    override fun onClick(widget: View) {
        // Clearing the tag after skipping lets the next tap or long press through.
        if (widget.tagB) {
            widget.tag = null
            return
        }
        onClick(false, widget)
    }

    override fun onLongClick(widget: View) {
        if (widget.tagB) {
            widget.tag = null
            return
        }
        onClick(true, widget)
    }

    override fun updateDrawState(ds: TextPaint?) {
        // colorPressInt defaults to colorInt, so unless it is given the pressed state looks the
        // same.
        ds?.color = if (isPressed) colorPressInt else colorInt
        ds?.isUnderlineText = false
        ds?.clearShadowLayer()
    }
}
