/*
 * Click handler that runs the activity's sendReply inside sessionAction, and does nothing when the
 * view is null.
 */
package cn.talneno.ui.content.comment

import android.view.View
import cn.talneno.extension.sessionAction

internal class SendReplyClick(private val activity: CommentActivity) : (View?) -> Unit {
    override fun invoke(it: View?) {
        it?.sessionAction {
            activity.sendReply()
        }
    }
}
