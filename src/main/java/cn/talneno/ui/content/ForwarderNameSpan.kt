/*
 * Clickable span for a forwarder's name, drawn in the accent colour with no underline or shadow.
 * On click it opens the user center for the content's user, passing the user id as "id", and does
 * nothing when there is no user.
 */
package cn.talneno.ui.content

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import cn.talneno.R
import cn.talneno.core.extensions.resColor
import cn.talneno.model.Content
import cn.talneno.ui.usercenter.UserCenterActivity
import cn.talneno.widget.ExpandTextView
import org.jetbrains.anko.startActivity

class ForwarderNameSpan internal constructor(
        private val data: Content,
        private val view: ExpandTextView
) : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.color = resColor(R.color.accent)
        ds.isUnderlineText = false
        ds.clearShadowLayer()
    }

    override fun onClick(widget: View) {
        data.user?.let {
            // Uses the ExpandTextView's context rather than the clicked widget's.
            view.context?.startActivity<UserCenterActivity>("id" to it.id)
        }
    }
}
