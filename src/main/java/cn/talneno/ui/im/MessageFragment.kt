/*
 * Message tab with four counters and a conversation list. Each counter opens
 * NotificationListActivity with its own type, and each conversation row opens ConversationActivity
 * for the other user. loadData fetches conversations and unread counts in two independent
 * requests, but only while a session is open. It runs on every resume and on each
 * SessionChangeEvent. The unread total is also published to AppShare.unreadCount.
 */
package cn.talneno.ui.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import cn.talneno.AppShare
import cn.talneno.R
import cn.talneno.core.bus.SessionChangeEvent
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.store.Session
import cn.talneno.core.ui.BaseFragment
import cn.talneno.extension.imageAvatar
import cn.talneno.model.Conversation
import cn.talneno.net.Net

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.fragment_message.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

/**
 * 描述: 消息页：@我的、评论、赞、通知四类通知与私信会话列表，以及未读数
 */
class MessageFragment : BaseFragment() {

    /**
     * Backing list handed to the adapter; it is cleared and refilled in place on each load.
     */
    private val conversations = arrayListOf<Any>()

    /**
     * Lazy, so it is built on first use in loadData, once the view and contentRV exist.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
                .register<Conversation>(R.layout.item_conversation) { data, injector ->
                    injector.text(R.id.nameTV, data.chatUser?.name)
                            .text(R.id.messageTV, data.lastMessage?.message ?: "[图片]")
                            .text(R.id.unreadTV, if (data.unreadMessageCount > 0) data.localUnreadString else "")
                            .imageAvatar(R.id.avatarIV, data.chatUser)
                            .clicked(R.id.item) {
                                // The user id passed on may be null when the conversation has no
                                // chat user.
                                context?.startActivity<ConversationActivity>("uid" to data.chatUser?.id)
                            }
                }
                .attachTo(contentRV.apply { layoutManager = LinearLayoutManager(context) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The string becomes the type extra of the opened screen; for example, tapping likeTV
        // passes "like".
        mapOf(atTV to "at", commentTV to "comment", likeTV to "like", informTV to "inform").forEach { (tv, type) ->
            tv.onClick { context?.startActivity<NotificationListActivity>("type" to type) }
        }
        // Both login and logout trigger a reload; with no session, loadData returns early.
        onRXEvent(this, SessionChangeEvent::class.java) { loadData() }
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        // Without a session nothing is requested, and the list and counters keep what they showed
        // before.
        if (Session.current == null) return
        Net.getConversations().bindToLifecycle(this).subscribeNext {
            conversations.clear()
            // A null data list leaves the list empty.
            conversations.addAll(it.data.orEmpty())
            adapter.updateData(conversations)
        }
        Net.getUnread().bindToLifecycle(this).subscribeNext {
            // A response without data changes nothing on screen.
            val unread = it.data ?: return@subscribeNext
            // For example, 1 @, 2 comments, 0 likes, 3 notices and 4 messages give a total of 10,
            // while only the first four get their own label.
            AppShare.unreadCount.value = unread.localTotal
            atTV.text = "@我的 ${unread.at}"
            commentTV.text = "评论 ${unread.comment}"
            likeTV.text = "赞 ${unread.like}"
            informTV.text = "通知 ${unread.inform}"
        }
    }
}
