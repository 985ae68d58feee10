/*
 * Clickable span for a mention that opens the user center with the given id under "id", and does
 * nothing when the id is null. It is drawn in the accent colour with no underline and no shadow.
 */
package cn.talneno.ui.content

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import cn.talneno.R
import cn.talneno.core.extensions.resColor
import cn.talneno.ui.usercenter.UserCenterActivity
import org.jetbrains.anko.startActivity

class MentionClickSpan internal constructor(private val id: String?) : ClickableSpan() {

    override fun onClick(widget: View) {
        id?.let {
            widget.context?.startActivity<UserCenterActivity>("id" to it)
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = resColor(R.color.accent)
        ds.isUnderlineText = false
        ds.clearShadowLayer()
    }

}
