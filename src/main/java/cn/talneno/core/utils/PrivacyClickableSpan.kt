/*
 * Clickable text span that runs the given callback on tap and paints its text in one color, with
 * no underline or shadow.
 */
package cn.talneno.core.utils

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class PrivacyClickableSpan(
    val colorInt: Int = Color.parseColor("#46A5F7"),
    val onClick:(()->Unit)
) : ClickableSpan() {
    override fun onClick(widget: View) {
        onClick.invoke()
    }

    /**
     * Each paint change is skipped when the paint is null.
     */
    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = colorInt
        ds?.isUnderlineText = false
        ds?.clearShadowLayer()
    }
}
