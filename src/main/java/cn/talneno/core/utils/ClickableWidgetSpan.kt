/*
 * Clickable text span that keeps the paint's own text color and drops underline and shadow. It
 * passes a long-press flag and the touched View to its callback.
 */
package cn.talneno.core.utils

import android.text.TextPaint
import android.view.View

/**
 * 可点击的Span
 * @param onClick Function2<Boolean, View, Unit> 是否为长按点击和具体View
 * @constructor
 */
class ClickableWidgetSpan(val onClick: (Boolean, View) -> Unit) : CoreClickableSpan() {
    var isPressed = false

    override fun onClick(widget: View) {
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
        // No color is set here, so the text keeps whatever color the paint already has.
        ds?.isUnderlineText = false
        ds?.clearShadowLayer()
    }
}
