/*
 * Shows the home followed feed with pull-to-refresh and load-more, fetching pages from Net and
 * flattening each response into one mixed list of Content, RecommendTopics and RecommendUsers rows
 * for the main adapter. When there is no session, or the first page has no contents, it switches
 * to recommended users under a large header. Follow, like and session-change bus events either
 * patch the listed items in place and redraw, or reload from the first page. page and data are
 * shared by both load paths.
 */
package cn.talneno.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.talneno.R
import cn.talneno.bus.FollowEvent
import cn.talneno.bus.LikeEvent
import cn.talneno.core.bus.SessionChangeEvent
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.with
import cn.talneno.core.model.User
import cn.talneno.core.store.session
import cn.talneno.core.ui.BaseFragment
import cn.talneno.core.widget.SimpleToast
import cn.talneno.model.Content
import cn.talneno.model.Topic
import cn.talneno.net.Net

import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import kotlinx.android.synthetic.main.fragment_home_followed.*

import net.idik.lib.slimadapter.SlimAdapter

class HomeFollowedFragment : BaseFragment() {

    companion object {
        fun newInstance(): HomeFollowedFragment {
            return HomeFollowedFragment()
        }
    }

    /**
     * Number of pages loaded so far; requests ask for page + 1, so a refresh fetches page 1.
     */
    var page = 0
    /**
     * Backing list that both load paths rewrite and pass to adapter.updateData.
     */
    var data = ArrayList<Any>()
    internal val adapter: SlimAdapter by lazy(FollowedAdapterInit(this))
    internal val usersAdapter: SlimAdapter by lazy(FollowedUsersAdapterInit(this))
    internal val topicsAdapter: SlimAdapter by lazy(FollowedTopicsAdapterInit(this))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_followed, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        refreshL.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // fromRefresh is true only here, so the "new content" toast shows only on a
                // pull-to-refresh.
                loadData(true, true)
            }
        })

        refreshL.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadData(false)
            }
        })

        loadData(true)

        onRXEvent(this, FollowEvent::class.java) {
            syncFollowState(it)
        }

        onRXEvent(this, LikeEvent::class.java) {
            syncLikeState(it)
        }

        // Reloads from page one so the feed matches the new signed-in or signed-out state.
        onRXEvent(this, SessionChangeEvent::class.java) {
            loadData(true)
        }
    }

    /**
     * refresh resets paging and replaces data, while a non-refresh call appends the next page.
     */
    fun loadData(refresh: Boolean = false, fromRefresh: Boolean = false) {
        if (refresh) {
            page = 0
        }

        // Without a session there is no followed feed, only recommended users
        if (context?.session == null) {
            loadRecommendUser()
            return
        }

        // The block handed to with, together with stateL and refreshL, reloads from page one.
        Net.getHomeFollowed(page + 1).bindUntilEvent(this, FragmentEvent.DESTROY).with(stateL, refreshL) {
            loadData(true)
        }.subscribeNext {
            val result = it.data
            if (fromRefresh) {
                // Compares the first new content id with the first Content already listed, e.g. 42
                // vs 40 shows true and 40 vs 40 shows false.
                SimpleToast.showRefreshComplete(result?.contents?.data?.firstOrNull()?.id != (data.filterIsInstance<Content>().firstOrNull()?.id))
            }
            // An empty first page falls back to recommended users, and page is not advanced.
            if (refresh && (result?.contents?.data == null || result.contents.data?.isEmpty()!!)) {
                loadRecommendUser()
                return@subscribeNext
            }
            page++
            refreshL.setNoMoreData(result?.contents?.hasMore != true)
            if (refresh) {
                data.clear()
            }
            // On refresh the first content goes above the topic and user strips, e.g. [A, B, C]
            // becomes [A, topics, users, B, C].
            if (refresh) {
                result?.contents?.data?.firstOrNull()?.let { data.add(it) }
            }
            // These strips are also appended on load-more whenever the response includes them.
            result?.topics?.let { data.add(RecommendTopics(it)) }
            result?.users?.let { data.add(RecommendUsers(it)) }
            if (refresh) {
                result?.contents?.data?.drop(1)?.let { data.addAll(it) }
            } else {
                result?.contents?.data?.let { contents -> data.addAll(contents) }
            }
            adapter.updateData(data)
        }
    }

    /**
     * Replaces the whole list with a header plus users and turns off load-more; a null user list
     * leaves only the header.
     */
    private fun loadRecommendUser() {
        Net.getRecommendUsers().bindUntilEvent(this, FragmentEvent.DESTROY).subscribeNext {
            refreshL.setNoMoreData(true)
            data.clear()
            data.add(RecommendUsersLargeHeader())
            data.addAll(it.data ?: emptyList())
            adapter.updateData(data)
        }
    }

    private fun syncFollowState(event: FollowEvent) {
        val id = event.id
        val follow = event.follow
        // Walks the adapter's current items and covers all three places a user can appear.
        adapter.data?.forEach {
            (it as? RecommendUsers)?.let { recommendUsers ->
                recommendUsers.data.filter { user -> user.id == id }.forEach { user ->
                    user.followed = follow
                }
            }
            (it as? Content)?.let { content ->
                if (content.user?.id == id) {
                    content.user.followed = follow
                }
            }
            (it as? User)?.let { user ->
                if (user.id == id) {
                    user.followed = follow
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun syncLikeState(event: LikeEvent) {
        if (event.type == "content") {
            // Only the first Content with this id is updated.
            adapter.data?.filterIsInstance<Content>()?.firstOrNull {
                it.id == event.id
            }?.let {
                it.liked = event.like
                // Clamped at zero, e.g. an unlike at count 0 stays 0.
                it.likeCount = Math.max(0, if (event.like) it.likeCount + 1 else it.likeCount - 1)
            }
            adapter.notifyDataSetChanged()
        }
    }

    data class RecommendTopics(val data: List<Topic>)

    data class RecommendUsers(val data : List<User>)

    data class RecommendContentHeader(val data: Boolean = true)

    data class RecommendUsersLargeHeader(val data: Boolean = true)

}
