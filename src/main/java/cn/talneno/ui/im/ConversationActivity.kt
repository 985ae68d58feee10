/*
 * Shows a chat with the one user named by the "uid" extra: it loads paged history, sends text and
 * image messages, and appends incoming notifications from that user. Everything on screen lives in
 * `data`, which is ordered oldest to newest. loadMessages prepends older pages built by
 * parseMessages, and addMessage appends new messages at the end. Both insert a MessageTimeLabel
 * wherever two neighbouring messages are more than three minutes apart. The companion's
 * currentConversation is set in onResume and cleared in onPause, so it is non-null only while a
 * conversation screen is in front.
 */
package cn.talneno.ui.im

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.IMMuteChangeEvent
import cn.talneno.bus.ImagePickEvent
import cn.talneno.bus.NotificationReceivedEvent
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.getTimeLong
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.extensions.with
import cn.talneno.core.model.User
import cn.talneno.core.net.result.NetResult
import cn.talneno.core.utils.ClipBoardUtils
import cn.talneno.core.widget.SimpleToast
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.core.wrapper.ExtraSpace
import cn.talneno.extension.toFriendlyTime
import cn.talneno.image.ContentImagePreviewActivity
import cn.talneno.image.ImagePickerActivity
import cn.talneno.image.entity.LocalMedia
import cn.talneno.model.Conversation
import cn.talneno.model.Image
import cn.talneno.model.Message
import cn.talneno.model.MessageImageReceive
import cn.talneno.model.MessageImageSend
import cn.talneno.model.MessageTimeLabel
import cn.talneno.model.MessageWrapper
import cn.talneno.net.Net
import cn.talneno.net.result.PageResult
import cn.talneno.ui.dialog.ConfirmDialog
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.vanniktech.emoji.EmojiPopup
import io.reactivex.Observable
import java.io.File
import kotlinx.android.synthetic.main.activity_conversation.*
import net.idik.lib.slimadapter.SlimAdapter
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class ConversationActivity : BaseActivity() {

    /**
     * Identifies the other user; every Net call here uses it, and mute and notification events are
     * matched against it.
     */
    val uid: String by bindExtra("uid")
    /**
     * Mixes an ExtraSpace spacer, time labels, message wrappers and an EmptyWrapper placeholder;
     * after each load the spacer is at index 0.
     */
    var data: ArrayList<Any> = ArrayList()
    /**
     * Lazy because root and inputET only exist after setContentView.
     */
    val emojiPopup: EmojiPopup by lazy {
        EmojiPopup
                .Builder
                .fromRootView(root)
                .build(inputET)
    }

    /**
     * While the activity is not in front, the companion keeps its old value, so a background load
     * does not publish this conversation.
     */
    var conversation: Conversation? = null
        set(value) {
            field = value
            currentConversation = if (isFront()) value else currentConversation
        }

    var user: User? = null
        set(value) {
            field = value
            titleTV.text = value?.name
        }

    /**
     * Set before a load starts and cleared in doAfterTerminate, so overlapping calls to
     * loadMessages return early.
     */
    var isLoading: Boolean = false
    var hasMore: Boolean = false
    var isMute: Boolean = false
    var scrollId: String? = null

    /**
     * Created on first use by MessageAdapterInit, which is given this activity.
     */
    private val adapter: SlimAdapter by lazy(MessageAdapterInit(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        setup()
    }

    private fun setup() {
        // Resizing the window makes the list shrink when the keyboard opens; the keyboard listener
        // below then jumps to the last item.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        backIV.onClick { finish() }
        rightIV.imageResource = R.drawable._action_more
        rightIV.visible()
        rightIV.onClick {
            // Sends an empty cid until the first load has supplied a conversation.
            startActivity<ConversationSettingActivity>(
                    "uid" to uid,
                    "cid" to (conversation?.id ?: ""),
                    "mute" to isMute
            )
        }
        KeyboardVisibilityEvent.setEventListener(this,
                object : KeyboardVisibilityEventListener {
                    override fun onVisibilityChanged(isOpen: Boolean) {
                        if (isOpen) {
                            scrollToBottom(false)
                        }
                    }
                })
        inputET.setOnEditorActionListener(
                object : TextView.OnEditorActionListener {
                    override fun onEditorAction(view: TextView?, i: Int, event: KeyEvent?): Boolean {
                        // Returns true for every action. Blank input is ignored, and the field is
                        // cleared before the network send so a second press cannot resend the
                        // text.
                        if (i == EditorInfo.IME_ACTION_SEND || i == EditorInfo.IME_ACTION_DONE) {
                            val text = inputET.text.toString()
                            if (!text.isBlank()) {
                                inputET.setText(null as CharSequence?)
                                sendTextMessage(text)
                            }
                        }
                        return true
                    }
                }
        )
        inputLayout.onClick(NoOpClick)
        // Only picks tagged "message" are handled, the same code passed to ImagePickerActivity
        // below; only the first item is sent, matching count 1.
        onRXEvent(this, ImagePickEvent::class.java,
                { e: ImagePickEvent ->
                    if (e.code == "message") {
                        e.data.firstOrNull()?.also { sendImageMessage(it) }
                    }
                }
        )
        onRXEvent(this, IMMuteChangeEvent::class.java,
                { e: IMMuteChangeEvent ->
                    if (e.id == uid) {
                        isMute = e.mute
                    }
                }
        )
        // Notifications whose sender is not uid belong to another chat and are dropped.
        onRXEvent(this, NotificationReceivedEvent::class.java,
                { e: NotificationReceivedEvent ->
                    (e.data as? Message)?.also { message: Message ->
                        if (message.fromUser?.id == uid) {
                            addMessage(message)
                        }
                    }
                }
        )
        inputEmojiIV.onClick {
            // The icon is picked from the state before toggling: a popup that is showing is about
            // to close, so the emoji icon returns.
            inputEmojiIV.imageResource =
                    if (emojiPopup.isShowing) {
                        R.drawable.ic_message_input_emoji
                    } else {
                        R.drawable.ic_message_input_keyboard
                    }
            emojiPopup.toggle()
        }
        inputImageIV.onClick {
            startActivity<ImagePickerActivity>(
                    "code" to "message",
                    "count" to 1,
                    "ratio" to 0,
                    "video" to false
            )
        }
        alertTV.isSelected = true
        // The first load is a refresh, so it clears the list, shows the empty placeholder if there
        // are no messages, and jumps to the bottom.
        loadMessages(true)
    }

    private fun sendTextMessage(content: String) {
        Net.sendMessage(uid, "text", content)
                .bindToLifecycle(this)
                .toastOnError()
                .subscribeNext { result ->
                    addMessage(result.data)
                }
    }

    private fun addMessage(message: Message?) {
        message ?: return
        // Only wrappers count, so labels and the placeholder are skipped. Example: previous
        // message at 10:00:00 and new one at 10:03:01 gives 181000 ms, which is over 180000, so a
        // label is added.
        val messageTime = (data.lastOrNull { it is MessageWrapper } as? MessageWrapper)?.message?.createdAt
        val time = getTimeLong(messageTime)
        // A time label goes before a message sent more than three minutes after the previous one
        if (getTimeLong(message.createdAt) - time > 3 * 60 * 1000) {
            data.add(message.createdAt.toFriendlyTime().run(::MessageTimeLabel))
        }
        // The placeholder is removed so the first real message replaces the empty state.
        data.removeAll { it is EmptyWrapper }
        data.add(message.wrapper)
        adapter.notifyDataSetChanged()
        scrollToBottom()
    }

    override fun onPause() {
        super.onPause()
        // Cleared when paused so the companion never points at a screen that is not visible.
        Companion.currentConversation = null
    }

    override fun onResume() {
        super.onResume()
        Companion.currentConversation = conversation
    }

    private fun sendImageMessage(media: LocalMedia) {
        // Uploads the file, then sends an image message that references the returned file id, or
        // an empty id if the upload result has no data.
        Net.uploadImage(File(media.path))
                .flatMap { response: NetResult<Image> ->
                    val fileId = response.data?.file ?: ""
                    Net.sendMessage(uid, "image", null, listOf(fileId))
                }
                .bindToLifecycle(this)
                .withLoading(this)
                .subscribeNext { result: NetResult<Message> ->
                    result.data?.localMedia = media
                    scrollId = result.data?.id
                    addMessage(result.data)
                }
    }

    /**
     * Uses the id of the oldest loaded message as the paging cursor. It is null on the very first
     * load, when data is empty.
     */
    fun loadMessages(refresh: Boolean = false) {
        if (isLoading) {
            return
        }
        isLoading = true
        val lastId = (data.firstOrNull { it is MessageWrapper } as? MessageWrapper)?.message?.id
        (if (user == null) {
            Net.getUserDetail(uid).map { user = it.data }
        } else {
            Observable.just(true)
        })
                .flatMap { Net.getMessages(uid, lastId) }
                .bindToLifecycle(this)
                .with(stateL, null, refresh) { loadMessages(refresh) }
                .doAfterTerminate { isLoading = false }
                .subscribeNext { result: NetResult<PageResult<Message>> ->
                    conversation = result.data?.meta?.conversation ?: conversation
                    isMute = result.data?.meta?.mute == 1
                    hasMore = result.data?.hasMore == true
                    val messages: ArrayList<Message> = result.data?.data ?: ArrayList()
                    // The old spacer is removed before older messages are prepended and a new one
                    // is added at index 0, so exactly one spacer stays on top.
                    if (data.firstOrNull() is ExtraSpace) {
                        data.removeAt(0)
                    }
                    if (refresh) {
                        data.clear()
                    }
                    data.addAll(0, parseMessages(messages))
                    data.add(0, ExtraSpace(asDp(15)))
                    // Only the leading ExtraSpace is present when there are no messages
                    if (refresh && data.size == 1) {
                        data.add(EmptyWrapper("您还没有收到任何消息"))
                    }
                    adapter.updateData(data)
                    // Only a refresh jumps to the bottom; loading an older page leaves the scroll
                    // position alone.
                    if (refresh) {
                        scrollToBottom(false)
                    }
                }
    }

    fun scrollToBottom(smooth: Boolean = true) {
        // Does nothing until the adapter has data.
        val arr = adapter.data ?: return
        if (smooth) {
            contentRV.smoothScrollToPosition(arr.lastIndex)
        } else {
            contentRV.scrollToPosition(arr.lastIndex)
        }
    }

    // Messages arrive newest first; they are prepended so the list reads oldest to newest
    private fun parseMessages(messages: List<Message>?): List<Any> {
        val array = mutableListOf<Any>()
        // Starts from the adapter's first item when it is a MessageWrapper; otherwise it is null
        // and no label is placed for the newest message in the page.
        var last: MessageWrapper? = adapter.data?.first() as? MessageWrapper
        messages?.forEach { message ->
            val lastTime = last?.message?.createdAt
            val lastTimeLong = getTimeLong(lastTime)
            val lastFriendlyTime = lastTime.toFriendlyTime()
            // Each message is compared with the newer one handled before it. For newer at 10:10
            // and older at 10:05 the gap is 5 minutes, so a label with 10:10 goes in, and after
            // the older message is prepended it sits directly above the 10:10 message.
            if (lastTimeLong > 0 && lastTimeLong - getTimeLong(message.createdAt) > 3 * 60 * 1000) {
                if (!lastFriendlyTime.isNullOrEmpty()) {
                    array.add(0, MessageTimeLabel(lastFriendlyTime))
                }
            }
            last = message.wrapper
            array.add(0, message.wrapper)
        }
        // When there are no more pages, the oldest message also gets a label at the very top of
        // the history.
        if (!hasMore) {
            val lastTime = last?.message?.createdAt
            val lastTimeLong = getTimeLong(lastTime)
            val lastFriendlyTime = lastTime.toFriendlyTime()
            if (lastTimeLong > 0) {
                if (!lastFriendlyTime.isNullOrEmpty()) {
                    array.add(0, MessageTimeLabel(lastFriendlyTime))
                }
            }
        }
        return array
    }

    fun provideSmootherLinearLayoutManager(): LinearLayoutManager {
        // Returns a new ConversationLayoutManager on each call, with this activity passed as both
        // arguments.
        return ConversationLayoutManager(this, this)
    }

    fun showTextMessageDialog(message: Message) {
        // Copies message.message only after the user confirms.
        ConfirmDialog().show(supportFragmentManager,
                "复制到剪贴板？") { confirm ->
            if (confirm) {
                ClipBoardUtils.putTextIntoClip(this, message.message)
                SimpleToast.show("内容已复制到剪贴板")
            }
        }
    }

    fun previewImage(message: Message?) {
        // Image messages are taken in list order, oldest to newest, so the index found below
        // matches the preview order.
        val images: List<Message?> = this@ConversationActivity.data
                .filter {
                    it is MessageImageSend || it is MessageImageReceive
                }
                .map {
                    (it as MessageWrapper).message
                }
        val index = images.indexOf(message)
        // A message that is not in the list opens nothing.
        if (index >= 0) {
            ContentImagePreviewActivity.start(
                    this,
                    images.map { msg ->
                        msg?.images?.firstOrNull()?.thumbL ?: ""
                    }.toMutableList() as ArrayList<String>,
                    index,
                    null,
                    System.currentTimeMillis())
        }
    }

    companion object {

        /**
         * The conversation of the conversation screen currently in front, or null when none is
         * visible.
         */
        var currentConversation: Conversation? = null
    }
}
