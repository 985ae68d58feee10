/*
 * Clickable text span drawn in one of two colors that reports taps as onClick(false) and long
 * presses as onClick(true) to a single callback.
 */
package cn.talneno.core.utils

import android.graphics.Color
import android.text.TextPaint
import android.view.View

class AccentClickableSpan(val colorInt: Int = Color.parseColor("#898FB9"),
                             val colorPressInt: Int = colorInt,
                             val onClick: (Boolean) -> Unit) : CoreClickableSpan() {
    var pressed = false

    override fun onClick(widget: View?) {
        // A Boolean true tag marks one event to skip: the tag is cleared so that only this event
        // is dropped.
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
        ds?.color = if (pressed) colorPressInt else colorInt
        ds?.isUnderlineText = false
        ds?.clearShadowLayer()
    }
}
