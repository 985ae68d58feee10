/*
 * Callback for a yes/no confirmation that deletes one comment through Net. The request is bound to
 * the activity's lifecycle, shows loading and toasts errors. On success it removes the comment
 * from activity.comments, lowers commentCount by one and re-inflates the screen.
 */
package cn.talneno.ui.content

import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.withLoading
import cn.talneno.model.Comment
import cn.talneno.net.Net
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

class DeleteCommentOnConfirm(private val activity: ContentDetailActivity,
                                    private val comment: Comment) : (Boolean) -> Unit {
    override fun invoke(confirm: Boolean) {
        // A declined confirmation sends no request.
        if (!confirm) return
        Net.deleteComment(comment.id)
                .bindToLifecycle(activity)
                .withLoading(activity)
                .toastOnError()
                .subscribeNext {
                    // Local state is updated before inflate, so the redraw reflects the deletion.
                    activity.comments.remove(comment)
                    activity.content.commentCount -= 1
                    activity.inflate()
                }
    }
}
