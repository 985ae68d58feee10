/*
 * Shows either every comment on one content item (given by the "id" extra) or every reply under
 * one comment (when "comment_id" is set), with a header block, a paged list and an input bar.
 * loadData starts the content, parent-comment and first-page requests in parallel, and each
 * response calls inflateInfo, so the arrival order does not matter. loadComments adds each page to
 * data, and inflateList passes it to the adapter. A keyboard listener switches the bottom bar
 * between action mode and send mode and keeps a draft per reply target in commentCache. Typing "@"
 * opens ChooseUserActivity, and the ChooseUserEvent that comes back adds the picked name.
 */
package cn.talneno.ui.content.comment

import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ChooseUserEvent
import cn.talneno.bus.LikeEvent
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.invisible
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.model.User
import cn.talneno.core.model.isMe
import cn.talneno.core.utils.KeyboardUtils
import cn.talneno.core.widget.TagEditText
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.extension.toFriendlyTime
import cn.talneno.extension.likeComment
import cn.talneno.extension.likeContent
import cn.talneno.model.Comment
import cn.talneno.model.Content
import cn.talneno.net.Net
import cn.talneno.ui.content.ContentHelper
import cn.talneno.ui.dialog.ConfirmDialog
import cn.talneno.ui.dialog.ShareDialog
import cn.talneno.ui.usercenter.ChooseUserActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_comment.*
import net.idik.lib.slimadapter.SlimAdapter
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class CommentActivity : BaseActivity() {
    val id: String by bindExtra("id")
    /**
     * A null or empty value selects top-level mode; any other value selects reply mode, where this
     * comment is shown as the header and the list holds its replies.
     */
    val commentId: String? by bindExtra("comment_id")
    /**
     * Built by CommentAdapterFactory(this) the first time it is accessed.
     */
    val adapter: SlimAdapter by lazy(CommentAdapterFactory(this))

    var content: Content? = null
    var comment: Comment? = null
    /**
     * Count of pages loaded so far; requests ask for page + 1, so a refresh (page reset to 0)
     * fetches page 1.
     */
    var page = 0
    /**
     * Sort of the list on screen; it changes only after a load succeeds, so a failed switch keeps
     * the old tab state.
     */
    var isHot = true
    var data = arrayListOf<Any>()
    /**
     * Comment the user is answering; null means the default target. Closing the keyboard resets it
     * to null.
     */
    var replyTo: Comment? = null
    /**
     * Holds replyTo while the user picker is open, because hiding the keyboard for the picker sets
     * replyTo to null.
     */
    var mentionReplyTo: Comment? = null
    var atUsers = arrayListOf<User>()
    /**
     * Drafts keyed by the reply target's id, with "" as the key for the default target.
     */
    var commentCache = hashMapOf<String, String>()

    // MARK: - Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        setup()
        loadData()
    }

    private fun setup() {
        // Resize mode keeps the input bar above the soft keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        backIV.onClick { finish() }
        titleTV.text = if (commentId.isNullOrEmpty()) "全部评论" else "全部回复"

        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen) {
                    // A reply target takes precedence over the mode-based hint.
                    commentET.hint = when {
                        replyTo != null -> "回复${replyTo?.user?.name}"
                        !commentId.isNullOrEmpty() -> "写回复..."
                        else -> "说点什么..."
                    }

                    commentRightS.gone()
                    commentLikeTV.gone()
                    commentShareTV.gone()
                    commentSendTV.visible()
                    commentET.requestFocus()
                    // Restores the draft for the current target; a trailing "@" saved when the
                    // picker hid the keyboard is dropped.
                    commentET.setText(commentCache[replyTo?.id ?: ""]?.removeSuffix("@"))
                    commentET.setSelection(commentET.length())
                } else {
                    commentRightS.visibility = false.toVisibilityReverse()
                    commentLikeTV.visibility = false.toVisibility()
                    commentShareTV.visibility = false.toVisibility()
                    commentSendTV.gone()
                    // The draft is saved under the current key before replyTo is reset to null; in
                    // the other order it would be stored under "" instead.
                    commentCache[replyTo?.id ?: ""] = commentET.text.toString()
                    commentET.setText("")
                    commentET.clearFocus()
                    commentET.hint = if (commentId.isNullOrEmpty()) "说点什么..." else "写回复..."
                    replyTo = null
                }
            }
        })

        commentET.hint = if (commentId.isNullOrEmpty()) "说点什么..." else "写回复..."
        commentRightS.visibility = false.toVisibilityReverse()
        commentLikeTV.visibility = false.toVisibility()
        commentShareTV.visibility = false.toVisibility()

        // Lets long text wrap onto new lines instead of scrolling sideways.
        commentET.setHorizontallyScrolling(false)
        // Both Send and Done submit; returning true consumes the action.
        commentET.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener when (actionId) {
                EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_DONE -> {
                    sendReply()
                    true
                }
                else -> false
            }
        }

        commentET.setOnMentionInputListener(object : TagEditText.OnMentionInputListener{
            // A mention counts only if the text after "@" equals a picked user's name, e.g. "@Tom"
            // only when atUsers holds a user named "Tom".
            override fun isMentionValid(content: String?): Boolean {
                val name = content?.removePrefix("@") ?: ""
                return !content.isNullOrEmpty() && atUsers.any { it.name == name }
            }

            override fun onMentionCharacterInput(tag: String?) {
                if (tag == "@") {
                    // Saved before hiding the keyboard, since the close handler clears replyTo.
                    mentionReplyTo = replyTo
                    KeyboardUtils.hideKeyboard(this@CommentActivity)
                    startActivity<ChooseUserActivity>()
                    overridePendingTransition(R.anim.in_bottom, R.anim.empty)
                }
            }
        })

        commentShareTV.onClick {
            content?.let {
                ShareDialog().show(supportFragmentManager, it)
            }
        }

        commentLikeTV.onClick {
            val item = content ?: return@onClick
            // Asks for the opposite of the current like state for this content.
            it.likeContent(!item.isLiked, item.id)
        }

        commentSendTV.onClick(SendReplyClick(this))

        hotTV.onClick {
            if (!isHot) {
                loadComments(true, true)
            }
        }

        // Redraws the header before loading; the tab selection itself follows isHot once the load
        // succeeds.
        newTV.onClick {
            if (isHot) {
                inflateInfo()
                loadComments(true, false)
            }
        }

        onRXEvent(LikeEvent::class.java) {
            syncLikeState(it)
        }

        onRXEvent(ChooseUserEvent::class.java) {
            addUser(it.user)
        }

        // Pull-to-refresh is off; only load-more paging is wired.
        refreshL.setEnableRefresh(false)
        refreshL.setOnLoadMoreListener {
            loadComments(false, isHot)
        }
    }

    internal fun inflateInfo() {
        // The header block appears only in top-level mode, and the parent-comment block only in
        // reply mode.
        itemCommentHeader.visibility = (commentId.isNullOrBlank()).toVisibility()
        hotTV.isSelected = isHot
        newTV.isSelected = !isHot
        content?.let {
            commentLikeTV.isSelected = it.isLiked
            countTV.text = it.commentCount.toString()
        }

        itemComment.visibility = (commentId.isNullOrBlank()).toVisibilityReverse()
        repliesV.gone()
        deleteTV.gone()
        commentTV.gone()
        divider.invisible()
        comment?.let {
            Glide.with(this)
                    .load(it.user?.avatar)
                    .transform(CircleCrop())
                    .into(avatarIV)

            nameTV.text = it.user?.name
            timeTV.text = it.createdAt.toFriendlyTime()

            deleteTV.visibility = it.user.isMe().toVisibility()
            // comment is non-null inside this let, and it is loaded only when commentId is
            // non-null, which the like handler below relies on.
            deleteTV.onClick { deleteComment(comment!!) }

            likeTV.isSelected = it.isLiked
            likeTV.text = it.likeCount.toString()
            likeTV.onClick { it.likeComment(!comment!!.isLiked, commentId!!) }

            contentTV.text = ContentHelper.getCommentContent(it.detail)
        }
    }

    private fun addUser(user: User?) {
        // The reply target is restored even if the picker was cancelled.
        replyTo = mentionReplyTo
        // A null user means no one was picked; the keyboard simply reopens.
        if (user == null) {
            KeyboardUtils.showKeyboardAndSelectEnd(commentET)
            return
        }
        atUsers.add(user)
        val key = replyTo?.id ?: ""
        val content = commentCache[key] ?: ""
        // For example, a draft "Hi @" and the user "Tom" give "Hi @Tom ", with the trailing space
        // ending the mention.
        val newContent = "${content.removeSuffix("@")}@${user.name} "
        commentET.setText(newContent)
        commentCache[key] = newContent
        KeyboardUtils.showKeyboardAndSelectEnd(commentET)
    }

    // MARK: - 相关操作
    private fun loadData() {
        Net.getContentBrief(id)
                .bindToLifecycle(this)
                .subscribeNext {
                    content = it.data
                    inflateInfo()
                }

        if (commentId != null) {
            Net.getComment(commentId!!)
                    .bindToLifecycle(this)
                    .subscribeNext {
                        comment = it.data
                        inflateInfo()
                    }
        }
        // Only the first load passes enableState = true to the state layout.
        loadComments(true, true, true)
    }

    private fun loadComments(refresh: Boolean = true, hot: Boolean = true, enableState: Boolean = false) {
        if (refresh) {
            page = 0
        }
        // Sorting is by "hot" only in top-level mode with hot set; reply mode always uses
        // "created_at". Example: commentId "c1" with hot=true gives sort "created_at" and order
        // "desc", while no commentId with hot=true gives "hot" with a null order.
        val sort = if ((commentId.isNullOrEmpty() && hot).not()) "created_at" else "hot"
        val order = if (sort != "hot") "desc" else null
        // The retry lambda repeats the call with the same arguments.
        Net.getComments(id, commentId, page + 1, Net.DefaultPerPage, sort, order)
                .with(stateL, refreshL, enableState) { loadComments(refresh, hot, enableState) }
                .bindToLifecycle(this)
                .subscribeNext {
                    // The server total replaces the count; without meta the old count is kept, or
                    // 0 if there is none.
                    content?.commentCount = it.data?.meta?.total ?: this.content?.commentCount ?: 0
                    this.isHot = hot
                    inflateInfo()

                    // page advances only on success, so a failed load-more asks for the same page
                    // next time.
                    page++
                    refreshL.setNoMoreData(it.data?.meta?.hasMore?.not() ?: true)
                    if (refresh) {
                        data.clear()
                    }
                    data.addAll(it.data?.data ?: emptyList())
                    inflateList()
                }
    }

    internal fun inflateList() {
        // Entries matched by IsEmptyWrapper are removed first, then one EmptyWrapper is added if
        // nothing remains, so the list passed to the adapter is never empty.
        data.removeAll(IsEmptyWrapper)
        if (data.isEmpty()) {
            data.add(EmptyWrapper("这里没有内容", 0, 200))
        }
        adapter.updateData(data)
    }

    private fun syncLikeState(event: LikeEvent) {

        if (event.type == "content" && content?.id == event.id) {
            content?.isLiked = event.like
            // Adds or removes one like locally rather than reloading.
            content?.likeCount = (content?.likeCount ?: 0) + if (event.like) 1 else -1
            inflateInfo()
        }

        if (event.type == "comment") {
            // A like on a list item updates that item in place; a like on the parent comment
            // updates the header.
            if (commentId != event.id) {
                // Events for comments that are not in the list are ignored.
                val reviewComment = adapter.data.find { it is Comment && it.id == event.id } ?: return
                val target = reviewComment as Comment
                target.isLiked = event.like
                target.likeCount += if (event.like) 1 else -1

                adapter.notifyDataSetChanged()
            } else {
                comment?.likeCount = (comment?.likeCount ?: 0) + if (event.like) 1 else -1
                comment?.isLiked = event.like
                inflateInfo()
            }
        }
    }

    internal fun sendReply() {
        // The text is converted using the picked users; blank input sends nothing.
        val detail = ContentHelper.getOriginCommentContent(commentET.text.toString(), atUsers)
        if (detail.isBlank()) return
        // A local copy keeps the target the send was started with, because hiding the keyboard
        // below resets the field.
        val replyTo = replyTo

        // The parent is the header comment in reply mode, otherwise the chosen reply target,
        // otherwise none (a top-level comment).
        Net.addComment(id, commentId ?: replyTo?.id, detail)
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .doOnError {
                    // On failure the converted text is kept as the draft for this target.
                    commentCache[replyTo?.id ?: ""] = detail
                }
                .doOnComplete {
                    commentCache.remove(replyTo?.id ?: "")
                }
                .subscribeNext {
                    // Clearing first means the keyboard-close handler finds no text to save as a
                    // draft.
                    commentET.setText("")
                    KeyboardUtils.hideKeyboard(this)
                    // Reloads from page 1 with the current sort so the new comment appears.
                    loadComments(true, isHot)
                    atUsers.clear()
                }
    }

    internal fun deleteComment(item: Comment) {
        ConfirmDialog().show(supportFragmentManager, "确认删除吗？",
                onSelect = DeleteCommentOnConfirm(this, item))
    }
}
