/*
 * Shows a paged list for one topic or group, where the contentType argument picks a feed of users,
 * topics or contents. setup connects pull-to-refresh and load-more to loadData. loadData fetches
 * the next page from the chosen source, rebuilds the shared data list and pushes it to the lazily
 * built adapter, which renders content, user, topic, empty and spacer rows. Like and follow events
 * from the bus change matching rows in place and redraw them, so the list keeps up with actions
 * taken on other screens.
 */
package cn.talneno.ui.group

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import cn.talneno.R
import cn.talneno.bus.FollowEvent
import cn.talneno.bus.LikeEvent
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.bindArgument
import cn.talneno.core.extensions.imageRadius
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.registerEmpty
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.with
import cn.talneno.core.model.User
import cn.talneno.core.net.result.NetResult
import cn.talneno.core.ui.BaseFragment
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.core.wrapper.ExtraSpace
import cn.talneno.extension.imageAvatar
import cn.talneno.extension.registerContent
import cn.talneno.extension.registerUserSearch
import cn.talneno.model.Content
import cn.talneno.model.Topic
import cn.talneno.net.Net
import cn.talneno.net.result.PageResult
import cn.talneno.ui.content.ContentDetailActivity
import cn.talneno.ui.home.HomeFollowedFragment
import cn.talneno.ui.usercenter.UserCenterActivity
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_topic_contents.*
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx
import org.jetbrains.anko.startActivity
import kotlin.math.max

class TopicContentsFragment : BaseFragment() {
    companion object {
        /**
         * All four values go into arguments so the delegated properties below can read them back.
         * orderType may be null and is passed only to the content feed.
         */
        fun newInstance(id: String, type: String, contentType: String, orderType: String? = null): BaseFragment {
            val f = TopicContentsFragment()
            val b = Bundle()
            b.putString("id", id)
            b.putString("type", type)
            b.putString("content_type", contentType)
            b.putString("order_type", orderType)
            f.arguments = b
            return f
        }
    }

    val id: String by bindArgument("id")
    val type: String by bindArgument("type")
    val contentType: String by bindArgument("content_type")
    val orderType: String? by bindArgument("order_type")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_topic_contents, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        // A refresh starts paging over, while load-more continues from the current page.
        refreshL.setOnRefreshListener { loadData(true) }
        refreshL.setOnLoadMoreListener { loadData() }
        // The first load is a refresh. Because adapter is lazy, its first use in the result
        // handler attaches it to contentRV.
        loadData(true)
        onRXEvent(LikeEvent::class.java) { syncLikeState(it) }
        onRXEvent(FollowEvent::class.java) { syncFollowState(it) }
    }

    private fun getDataSource(): Observable<NetResult<PageResult<Any>>> {
        // page counts the pages already loaded, so page + 1 is the next one. Any contentType other
        // than "user" or "topic" goes to the typed content feed, and the cast lets all three feeds
        // fill one list of Any.
        return when (contentType) {
            "user" -> Net.getTopicUsers(id, page + 1)
            "topic" -> Net.getGroupTopics(id, page + 1)
            else -> Net.getTypeContents(type, id, orderType, page + 1)
        } as Observable<NetResult<PageResult<Any>>>
    }

    /**
     * For content feeds, the empty message also depends on whether the parent type is "group".
     */
    private fun getEmptyString() = when (contentType) {
        "user" -> "这个话题还没有达人"
        "topic" -> "这个圈子还没有话题"
        else -> if (type == "group") "还没有人参加这个圈子" else "还没有人参加这个话题"
    }

    private fun loadData(refresh: Boolean = false) {
        // Resetting before the request makes getDataSource ask for page 1.
        if (refresh) page = 0
        getDataSource()
                .bindToLifecycle(this)
                .with(stateL, refreshL) { loadData() }
                .subscribeNext { result ->
                    if (contentType == "content") (activity as? TopicDetailActivity)?.syncTotalCount(result.data?.meta?.total ?: 0)
                    // page advances only when a result is delivered here.
                    page++
                    refreshL.setNoMoreData(result.data?.hasMore != true)
                    data.let {
                        if (refresh) it.clear()
                        it.addAll(result.data?.data ?: emptyList())
                        // The empty row is added only on a refresh, so load-more never inserts it
                        // mid-list.
                        if (refresh && it.isEmpty()) it.add(EmptyWrapper(getEmptyString(), 200))
                        // This checks for false and not for null. A refresh that returns no items
                        // with hasMore false gives the list [EmptyWrapper, ExtraSpace], but with
                        // hasMore null it gives only [EmptyWrapper].
                        if (result.data?.hasMore == false) it.add(ExtraSpace(60.asDp()))
                        // The same data instance is handed to the adapter on every load.
                        adapter.updateData(it)
                    }
                }
    }

    val data = ArrayList<Any>()
    var page = 0

    /**
     * Built on first access and attached to contentRV then, so it must not be touched before the
     * view exists.
     */
    val adapter: SlimAdapter by lazy {
        SlimAdapter.create(SlimAdapterEx::class.java)
                .registerExtraSpace()
                .registerEmpty()
                .registerContent(context)
                .registerUserSearch(context)
                .register<Topic>(R.layout.item_home_topic_topic) { data, injector ->
                    val hasHotContent = data.hotContent.isNotNull()
                    // The user row shows only when hot content exists and has either text or a
                    // cover.
                    val hasBody = !data.hotContent?.text.isNullOrEmpty()
                    val hasHeaderImage = !data.hotContent?.localNotificationCover.isNullOrEmpty()
                    val user = data.hotContent?.user
                    injector
                            .text(R.id.topicNameTV, data.name)
                            .text(R.id.userNameTV, user?.name)
                            .imageAvatar(R.id.avatar, user)
                            .text(R.id.contentBodyTV, data.hotContent?.text)
                            .visibility(R.id.userLL, (hasHotContent && (hasBody || hasHeaderImage)).toVisibility())
                            .visibility(R.id.contentBodyTV, hasBody.toVisibility())
                            .visibility(R.id.headImage, hasHeaderImage.toVisibility())
                            .imageRadius(R.id.headImage, data.hotContent?.localNotificationCover ?: "", 4)
                            .clicked(R.id.item) { context?.startActivity<TopicDetailActivity>(Pair("id", data.id)) }
                            .clicked(R.id.userLL) { user?.let { context?.startActivity<UserCenterActivity>(Pair("id", it.id)) } }
                            .clicked(R.id.contentBodyTV) { (data.hotContent)?.let { context?.startActivity<ContentDetailActivity>(Pair("id", it.id)) } }
                            .clicked(R.id.headImage) { (data.hotContent)?.let { context?.startActivity<ContentDetailActivity>(Pair("id", it.id)) } }

                }
                .attachTo(contentRV.apply { layoutManager = LinearLayoutManager(activity) })
    }

    /**
     * Every recommended user, content author and user row whose id matches takes the new follow
     * flag, then the whole list redraws.
     */
    private fun syncFollowState(event: FollowEvent) {
        val uId = event.id
        val follow = event.follow
        adapter.data?.forEach {
            when (it) {
                is HomeFollowedFragment.RecommendUsers -> it.data.filter { it.id == uId }.forEach { it.followed = follow }
                is Content -> if (it.user?.id == uId) {
                    // it.user is smart-cast to non-null by the id comparison above.
                    it.user.followed = follow
                }
                is User -> if (it.id == uId) {
                    it.followed = follow
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun syncLikeState(event: LikeEvent) {
        if (event.type == "content") {
            // Only the first Content with this id is updated.
            adapter.data.firstOrNull { it is Content && it.id == event.id }?.let {
                val item = it as Content
                item.isLiked = event.like
                // The count is clamped at zero, so an unlike at likeCount 0 stays 0 instead of
                // becoming -1.
                item.likeCount = max(0, if (event.like) item.likeCount + 1 else item.likeCount - 1)
            }
            // The list redraws even when no item matched.
            adapter.notifyDataSetChanged()
        }
    }
}
