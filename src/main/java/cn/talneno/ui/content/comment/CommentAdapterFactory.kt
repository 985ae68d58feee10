/*
 * Builds the comment list adapter for a CommentActivity and attaches it to the contentRV list,
 * which gets a vertical linear layout. The adapter has an empty-state row and a Comment row. Each
 * Comment row shows the author, time, like state, content and replies, and sends delete, like and
 * reply taps back to the activity. Each row finds its own position by searching
 * activity.adapter.data.
 */
package cn.talneno.ui.content.comment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import cn.talneno.R
import cn.talneno.core.extensions.registerEmpty
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.model.isMe
import cn.talneno.core.utils.KeyboardUtils
import cn.talneno.core.widget.TagEditText
import cn.talneno.extension.localIsTalent
import cn.talneno.extension.imageAvatar
import cn.talneno.extension.likeComment
import cn.talneno.extension.toFriendlyTime
import cn.talneno.model.Comment
import cn.talneno.ui.content.ContentHelper
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal class CommentAdapterFactory(private val activity: CommentActivity) : () -> SlimAdapter {
    override fun invoke(): SlimAdapter {
        val contentRV = activity.findViewById<RecyclerView>(R.id.contentRV)
        contentRV.layoutManager = LinearLayoutManager(contentRV.context)
        return SlimAdapter.create().registerEmpty().register<Comment>(R.layout.item_comment) { data, injector ->
            val index = activity.adapter.data.indexOf(data)
            val line = activity.adapter.data.lastIndex > index &&
                    activity.adapter.data[index + 1] is Comment
            injector.imageAvatar(R.id.avatarIV, data.user)
                    .visibility(R.id.talent2IV, data.user.localIsTalent.toVisibility())
                    .text(R.id.nameTV, data.user?.name)
                    .text(R.id.timeTV, data.createdAt.toFriendlyTime())
                    .visibility(R.id.deleteTV, data.user.isMe().toVisibility())
                    .clicked(R.id.deleteTV, View.OnClickListener {
                        activity.deleteComment(data)
                    })
                    .selected(R.id.likeTV, data.isLiked)
                    .text(R.id.likeTV, data.likeCount.toString())
                    .enable(R.id.likeTV)
                    .clicked(R.id.likeTV, View.OnClickListener { view ->
                        view.likeComment(!data.isLiked, data.id)
                    })
                    .clicked(R.id.itemLL, View.OnClickListener {
                        // replyTo is set only when commentId is null or blank, but the keyboard
                        // opens on every tap.
                        if (activity.commentId.isNullOrBlank()) {
                            activity.replyTo = data
                        }
                        KeyboardUtils.showKeyboard(activity.findViewById<TagEditText>(R.id.commentET))
                    })
                    .text(R.id.contentTV, ContentHelper.getCommentContent(data.detail))
                    .with<CommentRepliesView>(R.id.repliesView, IViewInjector.Action {
                        // The replies view receives the activity id and this comment, and it is
                        // hidden when the comment's replies are null or empty.
                        it.setData(activity.id, data)
                        it.visibility = (data.comments.isNullOrEmpty()).toVisibilityReverse()
                    })
                    .visibility(R.id.lineV, line.toVisibility(false))
            // Rows are white when commentId is null or empty, and transparent otherwise.
            injector.background(R.id.itemLL, if (activity.commentId.isNullOrEmpty()) R.color.white else R.color.transparent)
        }
                .attachTo(contentRV)
    }
}
