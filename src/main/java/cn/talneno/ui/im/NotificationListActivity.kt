/*
 * Shows a paged list of notifications of one type, taken from the "type" extra, with
 * pull-to-refresh and load-more. `loadData` keeps the page counter and the shared `data` list in
 * step and hands the list to the adapter. Tapping a row marks that notification read, both on the
 * server and locally, then navigates from it. Each resume also asks the server to mark the whole
 * type read.
 */
package cn.talneno.ui.im

import android.graphics.Color
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.image
import cn.talneno.core.extensions.registerEmpty
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.with
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.extension.localIsTalent
import cn.talneno.extension.imageAvatar
import cn.talneno.extension.toFriendlyTime
import cn.talneno.model.Notification
import cn.talneno.net.Net
import cn.talneno.ui.content.ContentHelper
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_notification_list.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.onClick

class NotificationListActivity : BaseActivity() {
    /**
     * Counts pages loaded so far, so requests ask for page + 1; after two loads it is 2 and the
     * next load-more asks for page 3.
     */
    var page = 0
    val type by bindExtra<String>("type")
    /**
     * Holds Notification rows, or a single EmptyWrapper when a refresh returns nothing.
     */
    var data = arrayListOf<Any>()
    val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
            .registerEmpty()
            .register<Notification>(R.layout.item_notification) { notification, injector ->
                val content = notification.getLocalContentData()
                val detail = content["detail"]
                val detailText = ContentHelper.getCommentContent(detail ?: "")
                // Applies only to "at" and "comment" types; a missing source comment swaps the
                // detail for grey placeholder text.
                val commentDeleted = (type == "at" || type == "comment") && notification.getLocalSourceComment() == null
                val image = content["image"] ?: ""
                injector.imageAvatar(R.id.avatarIV, notification.fromUser)
                    .visibility(R.id.avatarGenderIV, notification.fromUser.localIsTalent.toVisibility())
                    .text(R.id.nameTV, notification.fromUser?.name)
                    .text(R.id.dateTV, notification.createdAt.toFriendlyTime())
                    .image(R.id.contentIV, image, R.drawable.holder_4)
                    .visibility(R.id.contentIV, image.isBlank().toVisibilityReverse())
                    .visibility(R.id.unreadV, notification.readAt.isNullOrBlank().toVisibility())
                    .textColor(R.id.commentTV, if (commentDeleted) Color.parseColor("#666666") else Color.parseColor("#333333"))
                    .text(R.id.commentTV, if(commentDeleted) "该评论已删除" else detailText)
                    .clicked(R.id.item) {
                        read(notification)
                        // Set locally right after `read` has checked the old value, so the dot
                        // clears before the server replies.
                        notification.readAt = "${System.currentTimeMillis()}"
                        adapter.notifyDataSetChanged()
                        notification.navigate(this@NotificationListActivity)
                    }
            }
            .attachTo(contentRV.apply { layoutManager = LinearLayoutManager(context) })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_list)
        setup()
    }

    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = Notification.getTitle(type)
        loadData(refresh = true)
        refreshL.setOnRefreshListener { loadData(refresh = true) }
        refreshL.setOnLoadMoreListener { loadData() }
    }

    private fun loadData(refresh: Boolean = false) {
        // Resetting to 0 makes the request ask for page 1.
        if (refresh) page = 0
        Net.getNotifications(type, page + 1)
            .bindToLifecycle(this)
            .with(stateL, refreshL) { loadData(true) }
            .subscribeNext {
                // Advanced only on success, so a failed load-more asks for the same page again.
                page++
                refreshL.setNoMoreData(it.data?.hasMore != true)
                if (refresh) data.clear()
                data.addAll(it.data?.data ?: emptyList())
                // The placeholder is added only on refresh; an empty load-more page leaves the
                // list unchanged.
                if (refresh && data.isEmpty()) {
                    data.add(EmptyWrapper("您还没有收到任何消息"))
                }
                adapter.updateData(data)
            }
    }

    internal fun read(notification: Notification) {
        // Already-read notifications send no request.
        if (notification.readAt.isNullOrEmpty()) {
            Net.readNotification(listOf(notification.id))
                .bindToLifecycle(this)
                .subscribeNext {
                    notification.readAt = "${System.currentTimeMillis()}"
                    adapter.notifyDataSetChanged()
                }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from a screen opened by a tap.
        read()
    }

    // Marks every notification of this type as read a second after the screen shows
    private fun read() {
        titleTV.postDelayed({
            // The reply is ignored, so rows keep their unread dots until the list reloads.
            Net.readNotificationByType(type)
                .bindToLifecycle(this)
                .subscribeNext {
                }
        },1000)
    }
}
