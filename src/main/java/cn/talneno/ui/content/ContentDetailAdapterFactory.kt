/*
 * Builds the list adapter for the content detail screen, mapping each model type in the activity's
 * data to a layout and wiring its clicks back to ContentDetailActivity. Most actions call back
 * into the activity: loadComments, deleteComment, inflateContent and replyTo. Others open
 * CommentActivity or UserCenterActivity, or call likeComment on the clicked view. The comment
 * binder reads activity.adapter.data to decide whether a divider is shown. The adapter is attached
 * to contentRV only after every type is registered.
 */
package cn.talneno.ui.content

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.R
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.model.isMe
import cn.talneno.core.utils.KeyboardUtils
import cn.talneno.core.widget.TagEditText
import cn.talneno.extension.imageAvatar
import cn.talneno.extension.likeComment
import cn.talneno.extension.localIsTalent
import cn.talneno.extension.registerContent
import cn.talneno.extension.toFriendlyTime
import cn.talneno.model.Comment
import cn.talneno.ui.content.comment.CommentActivity
import cn.talneno.ui.content.comment.CommentRepliesView
import cn.talneno.ui.usercenter.UserCenterActivity
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.startActivity

/**
 * Implements a no-argument function type, so the activity can call an instance to get the attached
 * adapter.
 */
class ContentDetailAdapterFactory(private val activity: ContentDetailActivity) : () -> SlimAdapter {
    override fun invoke(): SlimAdapter {
        return SlimAdapter.create()
                .registerExtraSpace()
                .registerContent(activity)

                .register<ContentDetailActivity.ContentHeader>(R.layout.item_content_detail_header) { header, injector ->
                    // 页眉在content view中填充
                    activity.inflateContent(header.data, injector)
                }

                .register<ContentDetailActivity.ContentCommentHeader>(R.layout.item_content_detail_comment_header) { data, injector ->
                    injector.text(R.id.commentCountTV, data.count.toString())
                            .visibility(R.id.commentCountTV, (data.count > 0).toVisibility(false))
                            .selected(R.id.hotTV, data.isHot)
                            .selected(R.id.recentTV, !data.isHot)
                            .clicked(R.id.hotTV) {
                                // Clicking the tab that is already selected returns early, so the
                                // same sort order is not loaded twice.
                                if (data.isHot) return@clicked
                                activity.loadComments(true, true)
                            }
                            .clicked(R.id.recentTV) {
                                // Same guard for the recent tab: it reloads only when hot sorting
                                // is currently selected.
                                if (!data.isHot) return@clicked
                                activity.loadComments(false, true)
                            }
                }

                .register<ContentDetailActivity.ContentCommentFooter>(R.layout.item_content_detail_comment_footer) { footer, injector ->
                    val isEmpty = footer.count == 0
                    injector.visibility(R.id.allFL, false.toVisibility())
                            .visibility(R.id.emptyTV, isEmpty.toVisibility())
                            .text(R.id.allTV, "查看全部${footer.count}条评论")
                            .clicked(R.id.allFL) {
                                // Opens the full comment list for this content, passing the
                                // activity's id as the "id" extra.
                                activity.startActivity<CommentActivity>("id" to activity.id)
                            }
                }

                .register<Comment>(R.layout.item_comment) { comment, injector ->
                    val parentIndex = activity.adapter.data.indexOf(comment)
                    // The divider shows only when the next row is another Comment. For data
                    // [header, A, B, footer], A at index 1 passes, since lastIndex 3 > 1 and
                    // data[2] is a Comment. B fails because data[3] is the footer. For the last
                    // row, the lastIndex check short-circuits the lookup past the end.
                    val subComment = activity.adapter.data.lastIndex > parentIndex
                            && activity.adapter.data[parentIndex + 1] is Comment
                    injector.imageAvatar(R.id.avatarIV, comment.user)
                            .visibility(R.id.attestationIV, comment.user.localIsTalent.toVisibility())
                            .text(R.id.nameTV, comment.user?.name)
                            .text(R.id.timeTV, comment.createdAt.toFriendlyTime())

                            // 删除评论
                            .visibility(R.id.deleteIV, comment.user.isMe().toVisibility())

                            .clicked(R.id.deleteIV) {
                                activity.deleteComment(comment)
                            }

                            // 点赞
                            .selected(R.id.likeTV, comment.isLiked)
                            .text(R.id.likeTV, comment.likeCount.toString())
                            .enable(R.id.likeTV)
                            .clicked(R.id.likeTV) {
                                // Passes the inverse of the current liked flag, so each click
                                // toggles the like for this comment id.
                                it.likeComment(!comment.isLiked, comment.id)
                            }

                            // 回复
                            .clicked(R.id.replyFL) {
                                // Stores the comment being answered on the activity before opening
                                // the keyboard on the commentET input.
                                activity.replyTo = comment
                                KeyboardUtils.showKeyboard(activity.findViewById<TagEditText>(R.id.commentET))
                            }

                            .text(R.id.commentTV, ContentHelper.getCommentContent(comment.detail))

                            // 子评论
                            .with<CommentRepliesView>(R.id.commentLayout) {
                                it.setData(activity.id, comment)
                                // Hides the replies view when the comment's replies are null or
                                // empty.
                                it.visibility = comment.comments.isNullOrEmpty().toVisibilityReverse()
                            }

                            .visibility(R.id.dividerV, subComment.toVisibility(false))

                            .clicked(R.id.avatarIV) {
                                // Does nothing when the comment has no user.
                                comment.user?.let {
                                    activity.startActivity<UserCenterActivity>("id" to it.id)
                                }
                            }
                }

                .register<ContentDetailActivity.ContentRecommendHeader>(R.layout.item_content_detail_recommend_header) { _, _ -> }

                .attachTo(activity.findViewById<RecyclerView>(R.id.contentRV).apply {
                    // Sets a vertical linear layout manager on the RecyclerView before the adapter
                    // is attached to it.
                    layoutManager = LinearLayoutManager(context)
                })
    }
}
