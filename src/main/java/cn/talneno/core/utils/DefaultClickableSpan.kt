/*
 * Clickable text span without underline or shadow whose callback gets only a long-press flag. A
 * true Boolean tag on the widget suppresses one event.
 */
package cn.talneno.core.utils

import android.text.TextPaint
import android.view.View

/**
 * 可点击的Span
 * @param onClick Function1<Boolean, Unit> 是否为长按点击
 * @constructor
 */
class DefaultClickableSpan(val onClick: (Boolean) -> Unit) : CoreClickableSpan() {

    override fun onClick(widget: View?) {
        // widget may be null here, and tagB reads null as false, so the click still goes through.
        if (widget.tagB) {
            widget?.tag = null
            return
        }
        onClick(false)
    }

    override fun onLongClick(widget: View) {
        if (widget.tagB) {
            widget.tag = null
            return
        }
        onClick(true)
    }

    override fun updateDrawState(ds: TextPaint?) {
        ds?.isUnderlineText = false
        ds?.clearShadowLayer()
    }
}
