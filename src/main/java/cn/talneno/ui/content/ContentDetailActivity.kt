/*
 * Shows one content post with its comment thread. The post and the first page of hot comments are
 * fetched together, and then inflate() rebuilds the adapter list (header row, comment header,
 * comments, and an empty-state footer) and fills the fixed author bar and like counter. The bottom
 * comment bar switches between an idle mode (like/share) and a typing mode (send) based on
 * keyboard visibility. Drafts are kept in commentCache, keyed by the id of the comment being
 * replied to, with "" for a top-level comment. Bus events for follow, like, content modification
 * and comment deletion patch local state or reload, so the screen stays in step with other
 * screens.
 */
package cn.talneno.ui.content

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.ChooseUserEvent
import cn.talneno.bus.CommendDeleteEvent
import cn.talneno.bus.ContentModifiedEvent
import cn.talneno.bus.FollowEvent
import cn.talneno.bus.LikeEvent
import cn.talneno.core.Core
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.isNull
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.model.User
import cn.talneno.core.model.isMe
import cn.talneno.core.net.result.NetResult
import cn.talneno.core.utils.KeyboardUtils
import cn.talneno.core.widget.TagEditText
import cn.talneno.extension.localIsTalent
import cn.talneno.model.Comment
import cn.talneno.model.Content
import cn.talneno.net.Net
import cn.talneno.net.result.ContentDetailResult
import cn.talneno.net.result.PageResult
import cn.talneno.ui.dialog.ConfirmDialog
import cn.talneno.ui.dialog.ShareDialog
import cn.talneno.ui.group.TopicDetailActivity
import cn.talneno.ui.usercenter.ChooseUserActivity
import cn.talneno.ui.usercenter.UserCenterActivity
import cn.talneno.utils.DateUtils
import cn.talneno.widget.DoubleClickLinearLayout
import cn.talneno.widget.ImageDisplayView
import cn.talneno.widget.VideoCallback
import cn.talneno.widget.VideoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class ContentDetailActivity : BaseActivity() {
    /**
     * Row wrappers give each adapter row kind its own type. ContentHeader carries the post,
     * ContentCommentHeader carries the count and current sort mode, and the footer is added only
     * when the comment list is empty.
     */
    data class ContentHeader(val data: Content)
    data class ContentCommentHeader(val count: Int, val isHot: Boolean)
    data class ContentCommentFooter(val count: Int)
    data class ContentRecommendHeader(val data: Boolean = true)

    /**
     * Post id from the intent extras. It is used for every request and to match incoming like and
     * modification events.
     */
    val id by bindExtra<String>("id")
    /**
     * When true, ShareActivity is opened as soon as the data has loaded.
     */
    val share by bindExtra<Boolean?>("share")

    /**
     * Assigned only inside loadData's zip, and only when the response carries a content. The top
     * share button checks isInitialized before using it.
     */
    lateinit var content: Content
    /**
     * Comment currently being replied to; null means a top-level comment. It is reset to null
     * whenever the keyboard closes.
     */
    var replyTo: Comment? = null
    /**
     * Holds replyTo across the user picker. Hiding the keyboard before opening the picker runs the
     * close listener, which clears replyTo, so addUser restores it from here.
     */
    var mentionReplyTo: Comment? = null
    /**
     * Users picked through "@". isMentionValid checks names against this list, sendComment passes
     * it to getOriginCommentContent, and it is emptied after a successful send.
     */
    var atUsers = arrayListOf<User>()
    var commentCache = hashMapOf<String, String>()
    /**
     * Count of comment pages already shown; each request asks for page + 1. After the initial load
     * it is 1, so load-more requests page 2 and then sets page to 2. A refresh first sets it to 0,
     * so page 1 is requested.
     */
    var page = 1
    /**
     * Sort mode of the comments on screen: true means "hot", false means "created_at" descending.
     * It changes only after a load succeeds.
     */
    var isHot = true
    var comments = arrayListOf<Comment>()
    /**
     * Built lazily by ContentDetailAdapterFactory, which receives this activity.
     */
    internal val adapter: SlimAdapter by lazy(ContentDetailAdapterFactory(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_detail)
        // setup runs before loadData, so bus subscriptions and the keyboard listener exist before
        // any data arrives.
        setup()
        loadData()
    }

    private fun setup() {
        findViewById<ImageView>(R.id.backIV).onClick {
            finish()
        }
        findViewById<ImageView>(R.id.shareIV).onClick {
            // Ignored until loadData has set content.
            if (!::content.isInitialized) return@onClick
            val shareDialog = ShareDialog()
            shareDialog.show(supportFragmentManager, content)
        }
        findViewById<ImageView>(R.id.editTV).onClick(ShowEditDialogClick(this))
        // Hidden until inflateHeader has filled it.
        findViewById<LinearLayout>(R.id.infoLL).gone()
        onRXEvent(FollowEvent::class.java) {
            syncFollowEvent(it)
        }
        onRXEvent(LikeEvent::class.java) {
            syncLikeEvent(it)
        }
        // The post was modified elsewhere, so this screen closes instead of showing stale data.
        onRXEvent(ContentModifiedEvent::class.java) {
            if (it.id == id) {
                finish()
            }
        }
        // Any comment deletion reloads the first page in the current sort mode.
        onRXEvent(CommendDeleteEvent::class.java) {
            loadComments(isHot, true)
        }
        setupComment()
        // Pull-to-refresh is off; this layout only pages forward through load-more.
        findViewById<SmartRefreshLayout>(R.id.refreshL).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.refreshL).setOnLoadMoreListener {
            loadComments(isHot, false)
        }
    }

    private fun setupComment() {
        window.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
        // Keyboard opening switches to typing mode and restores the draft. Keyboard closing saves
        // the draft, clears the field and drops replyTo.
        KeyboardVisibilityEvent.setEventListener(this) { isOpen ->
            if (isOpen && findViewById<RecyclerView>(R.id.contentRV) != null) {
                if (replyTo != null) {
                    // Position 0 is the content header, so only a found comment further down is
                    // scrolled to.
                    val position = adapter.data.indexOf(replyTo)
                    if (position > 0) {
                        findViewById<RecyclerView>(R.id.contentRV).smoothScrollToPosition(position)
                    }
                } else {
                    // If the comment header (position 1) is already the first visible row, nudge
                    // 100dp. Otherwise scroll the comment header into view.
                    val isScrolledToPosAfterTop = findViewById<RecyclerView>(R.id.contentRV).layoutManager.let {
                        if (it is LinearLayoutManager) {
                            it.findFirstVisibleItemPosition() == 1
                        } else {
                            false
                        }
                    }
                    if (isScrolledToPosAfterTop) {
                        findViewById<RecyclerView>(R.id.contentRV)?.smoothScrollBy(0, asDp(100))
                    } else {
                        findViewById<RecyclerView>(R.id.contentRV)?.smoothScrollToPosition(1)
                    }
                }
                findViewById<TagEditText>(R.id.commentET).hint = if (replyTo != null) "回复${replyTo?.user?.name}" else "说点什么..."
                findViewById<Space>(R.id.commentRightS).gone()
                findViewById<TextView>(R.id.commentLikeTV).gone()
                findViewById<TextView>(R.id.commentShareTV).gone()
                findViewById<TextView>(R.id.commentSendTV).visible()
                findViewById<TagEditText>(R.id.commentET).requestFocus()
                // Restores the draft for the current reply target. A trailing "@" left by the
                // mention trigger is stripped.
                findViewById<TagEditText>(R.id.commentET).setText(commentCache[replyTo?.id
                        ?: ""]?.removeSuffix("@"))
                findViewById<TagEditText>(R.id.commentET).setSelection(findViewById<TagEditText>(R.id.commentET).length())
            } else {
                findViewById<Space>(R.id.commentRightS).visible()
                findViewById<TextView>(R.id.commentLikeTV).visible()
                findViewById<TextView>(R.id.commentShareTV).visible()
                findViewById<TextView>(R.id.commentSendTV).gone()
                // The draft is saved under the old target before replyTo is cleared below; in the
                // reverse order it would be filed under the top-level key.
                val text = findViewById<TagEditText>(R.id.commentET).text.toString()
                commentCache[replyTo?.id ?: ""] = text
                findViewById<TagEditText>(R.id.commentET).setText("")
                findViewById<TagEditText>(R.id.commentET).clearFocus()
                findViewById<TagEditText>(R.id.commentET).hint = "说点什么..."
                replyTo = null
            }
        }
        // Initial idle state. commentLL stays hidden until inflate() makes it visible after
        // loading.
        findViewById<Space>(R.id.commentRightS).visible()
        findViewById<TextView>(R.id.commentLikeTV).visible()
        findViewById<TextView>(R.id.commentShareTV).visible()
        findViewById<TextView>(R.id.commentSendTV).gone()
        findViewById<LinearLayout>(R.id.commentLL).gone()
        findViewById<TextView>(R.id.commentShareTV).onClick {
            val shareDialog = ShareDialog()
            shareDialog.show(supportFragmentManager, content)
        }
        findViewById<TextView>(R.id.commentLikeTV).onClick(LikeContentClick(this))
        findViewById<TagEditText>(R.id.commentET).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Send is enabled only for non-blank text.
                findViewById<TextView>(R.id.commentSendTV).isEnabled = !s.toString().isBlank()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, before: Int) {
            }
        })
        findViewById<TagEditText>(R.id.commentET).setOnMentionInputListener(object : TagEditText.OnMentionInputListener {
            override fun onMentionCharacterInput(character: String?) {
                // Typing "@" opens the user picker. replyTo is saved first because hiding the
                // keyboard resets it; the draft, including the "@", is cached by the close
                // listener.
                if (character == "@") {
                    mentionReplyTo = replyTo
                    KeyboardUtils.hideKeyboard(this@ContentDetailActivity)
                    startActivity<ChooseUserActivity>()
                    overridePendingTransition(R.anim.in_bottom, R.anim.empty)
                }
            }

            override fun isMentionValid(mentionText: String?): Boolean {
                // A mention is valid only when the text after "@" equals the name of a picked
                // user. The non-short-circuit and evaluates both sides.
                val text = mentionText?.removePrefix("@") ?: ""
                return !mentionText.isNullOrEmpty() and atUsers.any { it.name == text }
            }
        })
        onRXEvent(ChooseUserEvent::class.java) {
            addUser(it.user)
        }
        findViewById<TextView>(R.id.commentSendTV).onClick(SendCommentClick(this))
        // Stays disabled until the text watcher sees non-blank input.
        findViewById<TextView>(R.id.commentSendTV).isEnabled = false
    }

    /**
     * Updates the author bar if the followed user wrote this post, and updates every Content row
     * in the adapter by the same user, then redraws the whole list.
     */
    private fun syncFollowEvent(event: FollowEvent) {
        if (content.user?.id == event.id) {
            content.user?.isFollowed = event.follow
            inflateHeader()
        }
        adapter.data.filter {
            it is Content && it.user?.id == event.id
        }.forEach {
            (it as Content).user?.isFollowed = event.follow
        }
        adapter.notifyDataSetChanged()
    }

    private fun syncLikeEvent(event: LikeEvent) {
        val id = event.id
        val like = event.like
        // For "comment", only the first matching Comment row is changed. The count is clamped at
        // 0, so unliking with likeCount 0 gives max(0, -1) = 0. For "content", only an event for
        // this post's id updates the footer.
        if (event.type == "comment") {
            adapter.data.filterIsInstance<Comment>().firstOrNull {
                it.id == id
            }?.run {
                isLiked = like
                likeCount = Math.max(0, if (like) likeCount + 1 else likeCount - 1)
            }
            adapter.notifyDataSetChanged()
        } else if (event.type == "content") {
            if (event.id == this.id) {
                content.isLiked = like
                content.likeCount = Math.max(0, if (like) content.likeCount + 1 else content.likeCount - 1)
                inflateFooter()
            }
        }
    }

    /**
     * Called when the picker reports a choice. A null user only reopens the keyboard on the
     * current draft.
     */
    private fun addUser(user: User?) {
        replyTo = mentionReplyTo
        if (user == null) {
            KeyboardUtils.showKeyboardAndSelectEnd(findViewById<TagEditText>(R.id.commentET))
            return
        }
        atUsers.add(user)
        // Appends the mention to the cached draft, so "hi @" plus a user named Amy becomes "hi
        // @Amy ". The result is cached too, because reopening the keyboard makes the listener
        // reload the field from the cache; the trailing space means removeSuffix("@") leaves it
        // intact.
        val text = (commentCache[replyTo?.id
                ?: ""] ?: "")
                .removeSuffix("@") + "@${user.name} "
        findViewById<TagEditText>(R.id.commentET).setText(text)
        commentCache[replyTo?.id ?: ""] = text
        KeyboardUtils.showKeyboardAndSelectEnd(findViewById<TagEditText>(R.id.commentET))
    }

    private fun loadData() {
        // Written inside the zip function and read in subscribeNext, which runs after it.
        var noMore = true
        // zip emits only once both requests succeed. The combiner stores the post, appends the hot
        // comments, and records whether another page exists.
        Observable.zip(Net.getContent(id),
                Net.getComments(id, null, 1, Net.DefaultPerPage, "hot", null),
                BiFunction<NetResult<ContentDetailResult>, NetResult<PageResult<Comment>>, Boolean> { t1, t2 ->
                    t1.data?.content?.let {
                        content = it
                    }
                    comments.addAll(t2.data?.data ?: arrayListOf())
                    noMore = t2.data?.hasMore != true
                    true
                }).bindToLifecycle(this)
                .with(findViewById(R.id.stateL)) {
                    // Retry callback from the state layout runs the whole load again.
                    loadData()
                }.subscribeNext {
                    if (share == true) {
                        startActivity<ShareActivity>(
                                "content" to Core.gson.toJson(content))
                        overridePendingTransition(R.anim.in_bottom, R.anim.empty)
                    }
                    findViewById<SmartRefreshLayout>(R.id.refreshL).setNoMoreData(noMore)
                    // Built only after both results are in, because inflate reads content and
                    // comments together.
                    inflate()
                }
    }

    /**
     * Rebuilds the whole list from content, comments and isHot on every call. The empty-state
     * footer appears only when there are no comments.
     */
    internal fun inflate() {
        inflateHeader()
        inflateFooter()
        findViewById<LinearLayout>(R.id.commentLL).visible()
        adapter.updateData(arrayListOf<Any>().apply {
            add(ContentHeader(content))
            add(ContentCommentHeader(content.commentCount, isHot))
            addAll(comments)
            if (comments.isEmpty()) {
                add(ContentCommentFooter(content.commentCount))
            }
        })
    }

    /**
     * Fills the fixed author bar outside the list. It runs on the first load and again when a
     * follow event changes the author's state.
     */
    private fun inflateHeader() {
        val user = content.user
        findViewById<ImageView>(R.id.avatarIV).apply {
            Glide.with(this@ContentDetailActivity)
                    .load(user?.avatar)
                    .transform(CircleCrop())
                    .placeholder(R.drawable.holder_round)
                    .into(this)
        }
        findViewById<ImageView>(R.id.verificationIV).apply {
            visibility = user.localIsTalent.toVisibility()
        }
        findViewById<ImageView>(R.id.avatarIV).onClick {
            // user is captured at inflate time; with no user the tap does nothing.
            if (user != null) {
                startActivity<UserCenterActivity>("id" to user.id)
            }
        }
        findViewById<TextView>(R.id.nameTV).onClick {
            findViewById<ImageView>(R.id.avatarIV).callOnClick()
        }
        findViewById<TextView>(R.id.nameTV).text = user?.name
        findViewById<TextView>(R.id.viewCountTV).text = "${content.viewCount}次浏览"
        // The follow button is hidden and the edit button shown only when the author is the
        // current user.
        findViewById<ImageView>(R.id.followIV).visibility = user.isMe().toVisibilityReverse()
        findViewById<ImageView>(R.id.followIV).isSelected = user?.isFollowed
                ?: false
        findViewById<ImageView>(R.id.editTV).visibility = user.isMe().toVisibility()
        findViewById<TextView>(R.id.nameTV).onClick {
            findViewById<ImageView>(R.id.avatarIV).callOnClick()
        }
        findViewById<ImageView>(R.id.followIV).onClick(ToggleFollowClick(user))
        findViewById<LinearLayout>(R.id.infoLL).visible()
    }

    private fun inflateFooter() {
        findViewById<TextView>(R.id.commentLikeTV).isSelected = content.isLiked
        findViewById<TextView>(R.id.commentLikeTV).text = "${content.likeCount}"
    }

    /**
     * Routes taps on view through SingleTapClick together with its parent.
     */
    private fun setOnClick(view: View, parent: View, action: () -> Unit) {
        view.onClick(SingleTapClick(view, parent, action))
    }

    /**
     * Binds the post into a list row. Setup runs only when the row's tag differs from the post, so
     * re-binding the same post (for example after notifyDataSetChanged) skips rebuilding the views
     * and the video player.
     */
    internal fun inflateContent(content: Content, injector: IViewInjector<IViewInjector<*>>) {
        injector.findViewById<DoubleClickLinearLayout>(R.id.item).apply {
            if (getTag() != content) {
                tag = content
                setOnDoubleTap {
                    // Double tap only likes by clicking the footer like button, and only if the
                    // post is not already liked.
                    if (!content.isLiked) {
                        this@ContentDetailActivity.findViewById<TextView>(R.id.commentLikeTV).callOnClick()
                    }
                }
                findViewById<TextView>(R.id.featuredTV).visibility = content.featured.toVisibility()
                // Topic label is shown only when the topic has a non-empty id.
                findViewById<TextView>(R.id.topicTV).visibility = content.topic?.id.isNullOrEmpty().toVisibilityReverse()
                findViewById<TextView>(R.id.topicTV).text = content.topic?.name
                setOnClick(findViewById<TextView>(R.id.topicTV), this) {
                    startActivity<TopicDetailActivity>("id" to (content.topic?.id
                            ?: ""))
                }
                findViewById<TextView>(R.id.locationTV).visibility = content.location.isNotNull().toVisibility()
                findViewById<TextView>(R.id.locationTV).text = content.location?.name
                findViewById<TextView>(R.id.createTV).visibility = content.createdAt.isNullOrEmpty().toVisibilityReverse()
                findViewById<TextView>(R.id.createTV).text = DateUtils.getYMHMString(content.createdAt
                        ?: "", "/")
                // The row holding location and date is shown if either one is present.
                findViewById<LinearLayout>(R.id.locationLL).visibility = (content.location.isNotNull() || !content.createdAt.isNullOrEmpty()).toVisibility()
                findViewById<LinearLayout>(R.id.goodsLL).gone()
                findViewById<TextView>(R.id.contentTV).text = content.text
                // The image and video views are made visible only when data exists; this method
                // never hides them again.
                if (content.images != null) {
                    findViewById<ImageDisplayView>(R.id.imageDisplayV).visible()
                    findViewById<ImageDisplayView>(R.id.imageDisplayV).images = content.images
                }
                if (content.video != null) {
                    findViewById<FrameLayout>(R.id.videoFL).visible()
                    val imageView = ImageView(this.context)
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    val gsyVideoOption = GSYVideoOptionBuilder()
                    val videoPlayer = findViewById<VideoPlayer>(R.id.videoPlayer)
                    // The play tag is the adapter's hash code, shared by every player bound
                    // through this adapter.
                    gsyVideoOption
                            .setPlayTag(adapter.hashCode().toString())
                            .setUrl(content.video.videoUrl)
                            .setVideoAllCallBack(VideoCallback())
                            .setThumbImageView(imageView)
                            .setShowFullAnimation(true)
                            .setAutoFullWithSize(true)
                            .build(videoPlayer)
                    Glide.with(this).load(content.video.coverUrl).into(imageView)
                }
                // A forwarded post is drawn inside forwardFL. Its root is flagged localIsForward
                // before ContentHelper fills it, and a tap opens it through OpenRootContentClick.
                if (content.rootContent != null) {
                    findViewById<FrameLayout>(R.id.forwardFL).visible()
                    content.rootContent.localIsForward = true
                    val view = findViewById<FrameLayout>(R.id.forwardFL).findViewById<LinearLayout>(R.id.itemContentContent)
                    ContentHelper.inflateContentDetail(view, content.rootContent)
                    findViewById<FrameLayout>(R.id.forwardFL).findViewById<LinearLayout>(R.id.itemContentContent).onClick(OpenRootContentClick(this@ContentDetailActivity, content))
                }
            }
        }
    }

    /**
     * Hot sort sends "hot" with no order; otherwise it sends "created_at" with "desc". comments is
     * cleared only in the success branch, so a failed refresh keeps the old list and the old sort
     * mode.
     */
    internal fun loadComments(hot: Boolean, refresh: Boolean) {
        if (refresh) {
            page = 0
        }
        Net.getComments(id, null, page + 1, Net.DefaultPerPage, if (hot) "hot" else "created_at", if (hot) null else "desc")
                .with(findViewById(R.id.stateL), findViewById(R.id.refreshL), false, NoReloadClick)
                .bindToLifecycle(this)
                .toastOnError()
                .subscribeNext {
                    findViewById<SmartRefreshLayout>(R.id.refreshL).setNoMoreData(it.data?.hasMore != true)
                    if (refresh) {
                        comments.clear()
                    }
                    comments.addAll(it.data?.data ?: arrayListOf())
                    isHot = hot
                    inflate()
                    // page is increased after inflate, so a refresh leaves page at 1 and load-more
                    // requests page 2.
                    page++
                }
    }

    /**
     * The comment is removed only after the confirm dialog calls DeleteCommentOnConfirm.
     */
    internal fun deleteComment(data: Comment) {
        ConfirmDialog().show(supportFragmentManager, "确认删除吗？", onSelect = DeleteCommentOnConfirm(this, data))
    }

    internal fun sendComment() {
        // The target is captured now, because hiding the keyboard later sets replyTo to null. The
        // draft keys below must use the target the comment was sent to.
        val root = replyTo
        // The text is expanded with atUsers before sending, and this expanded form is what gets
        // cached on error.
        val content = ContentHelper.getOriginCommentContent(findViewById<TagEditText>(R.id.commentET).text.toString(), atUsers)
        Net.addComment(id, root?.id, content)
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .doOnError {
                    // A failed send keeps the text as the draft for that target; a completed
                    // request drops the draft.
                    commentCache[root?.id ?: ""] = content
                }
                .doOnComplete {
                    commentCache.remove(root?.id ?: "")
                }
                .subscribeNext {
                    // The field is emptied before the keyboard hides, so the close listener caches
                    // an empty draft. Comments are then reloaded from page 1 in the current sort
                    // mode.
                    findViewById<TagEditText>(R.id.commentET).setText("")
                    KeyboardUtils.hideKeyboard(this@ContentDetailActivity)
                    loadComments(isHot, true)
                    atUsers.clear()
                }
    }

    internal fun deleteContent() {
        // Deletion runs only after the confirm dialog calls DeleteContentOnConfirm.
        ConfirmDialog().show(supportFragmentManager, "确认删除吗？", onSelect = DeleteContentOnConfirm(this))
    }

    internal fun editContent() {
        // Posts without a root post are edited in PublishImageActivity; forwarded posts are edited
        // in ForwardActivity.
        if (content.rootContent.isNull()) {
            PublishImageActivity.start(this, null, null, content)
        } else {
            ForwardActivity.start(this, content)
        }
    }
}
