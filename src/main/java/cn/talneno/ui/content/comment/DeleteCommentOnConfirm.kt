/*
 * Handles the answer to a delete confirmation. A false answer does nothing. A true answer deletes
 * the comment on the server, showing a loading indicator for the duration of the request and
 * binding the request to the activity's lifecycle. On success it updates the screen and then posts
 * a CommendDeleteEvent with the comment id.
 */
package cn.talneno.ui.content.comment

import cn.talneno.bus.CommendDeleteEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.withLoading
import cn.talneno.model.Comment
import cn.talneno.net.Net
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

internal class DeleteCommentOnConfirm(private val activity: CommentActivity,
                                     private val item: Comment) : (Boolean) -> Unit {
    override fun invoke(confirm: Boolean) {
        if (confirm) {
            Net.deleteComment(item.id)
                    .bindToLifecycle(activity)
                    .withLoading(activity)
                    .subscribeNext {
                        // Deleting the comment whose id equals commentId closes the screen, so the
                        // list is not edited.
                        if (item.id == activity.commentId) {
                            activity.finish()
                        } else {
                            // Every Comment with this id is removed, not only the first.
                            activity.data.removeAll { it is Comment && it.id == item.id }
                            if (activity.commentId.isNullOrBlank()) {
                                // This runs only when commentId is null or blank. When content
                                // exists but its count is null, the count becomes -1.
                                activity.content?.commentCount = (activity.content?.commentCount ?: 0) - 1
                                activity.inflateInfo()
                            }
                            activity.inflateList()
                        }
                        RxBus.defaultBus.post(CommendDeleteEvent(item.id))
                    }
        }
    }
}
