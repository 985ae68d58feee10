/*
 * Shows a paged list of one user's posted contents, or of their liked contents when type is
 * "liked", inside a pull-to-refresh list. setup copies the id argument, connects refresh and
 * load-more to loadData, and subscribes to bus events that reload from the first page. loadData
 * picks the request by type and appends each page into the shared data list that the lazily built
 * adapter displays. When the parent is a UserCenterFragment, loadData also reports the total count
 * to it.
 */
package cn.talneno.ui.usercenter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.R
import cn.talneno.bus.ContentModifiedEvent
import cn.talneno.bus.LikeEvent
import cn.talneno.core.bus.SessionChangeEvent
import cn.talneno.core.extensions.bindArgument
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.registerEmpty
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.isMe
import cn.talneno.core.store.Session
import cn.talneno.core.ui.BaseFragment
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.extension.registerContent
import cn.talneno.net.Net
import cn.talneno.ui.MainActivity
import com.gturedi.views.StatefulLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx
import org.jetbrains.anko.find

/**
 * 用户动态页
 */
class UserCenterContentsFragment : BaseFragment() {

    companion object {
        /**
         * Type defaults to empty, which selects the user's own contents rather than the liked
         * ones.
         */
        fun newInstance(id: String, type: String = ""): BaseFragment {
            val fragment = UserCenterContentsFragment()
            val bundle = Bundle()
            bundle.putString("id", id)
            bundle.putString("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    val idParam : String by bindArgument("id")
    val type: String by bindArgument("type")
    /**
     * Kept apart from idParam because a session change inside MainActivity replaces it with the
     * current user's id.
     */
    var id = ""
    /**
     * Counts the pages already loaded; each request asks for page + 1, so the first request asks
     * for page 1.
     */
    var page = 0
    val data: ArrayList<Any> = ArrayList()
    /**
     * Lazy because it looks up the RecyclerView, so it must not be touched before the view exists.
     */
    val adapter by lazy {
        SlimAdapter.create(SlimAdapterEx::class.java)
            .registerExtraSpace()
            .registerEmpty()
            .registerContent(context)
            .attachTo(find<RecyclerView>(R.id.contentRV).apply {
                layoutManager = LinearLayoutManager(activity)
            })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_usercenter_contents, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        this.id = idParam
        find<SmartRefreshLayout>(R.id.refreshL).setOnRefreshListener { loadData(true) }
        find<SmartRefreshLayout>(R.id.refreshL).setOnLoadMoreListener { loadData() }
        loadData(true)

        onRXEvent(this, LikeEvent::class.java) { syncLikeState(it) }
        // The two SessionChangeEvent handlers split by host: outside MainActivity the same id is
        // reloaded, while in MainActivity (below) the id follows the logged-in user.
        onRXEvent(this, SessionChangeEvent::class.java) { if (activity !is MainActivity) loadData(true) }
        onRXEvent(this, ContentModifiedEvent::class.java) { loadData(true) }
        onRXEvent(this, SessionChangeEvent::class.java) {
            if (activity != null && activity is MainActivity) {
                id = Session.current?.user?.id.orEmpty()
                loadData(true)
            }
        }
    }

    private fun loadData(refresh: Boolean = false) {
        if (refresh) {
            this.page = 0
        }

        // With no id, for example when no user is logged in under MainActivity, the list is
        // emptied and the count is reported as 0 without any request.
        if (this.id.isEmpty()) {
            this.data.clear()
            this.adapter.updateData(this.data)

            val parent = parentFragment as? UserCenterFragment
            parent?.updateContentCounts(this.type, 0)
            return
        }

        val request = when (this.type) {
            "liked" -> Net.getLikedContents(this.id, this.page + 1)
            else -> Net.getUserContents(this.id, this.page + 1)
        }
        // The trailing lambda calls loadData without refresh, so it asks for the page after those
        // already loaded.
        request.bindToLifecycle(this).with(
            find<StatefulLayout>(R.id.stateL)
            , find<SmartRefreshLayout>(R.id.refreshL)
            , false
        ) { loadData() }
        .subscribeNext {
            find<StatefulLayout>(R.id.stateL).showContent()

            val parent = parentFragment as? UserCenterFragment
            val data = it.data
            parent?.updateContentCounts(this.type, data?.meta?.total ?: 0)

            // Page only advances on success; after a refresh page is 0, the request asks for 1,
            // and page becomes 1, so load-more then asks for 2.
            this.page++
            find<SmartRefreshLayout>(R.id.refreshL).setNoMoreData(data == null || !data.hasMore)
            // Clearing only after a successful response keeps the old items on screen if a refresh
            // fails.
            if (refresh) this.data.clear()
            this.data.addAll(data?.data ?: emptyList())

            // The empty-state placeholder is only added on refresh; an empty later page leaves the
            // list unchanged.
            if (refresh && this.data.isEmpty()) {
                if (this.type == "liked") {
                    // 喜欢页为空提示
                    this.data.add(EmptyWrapper("没有任何动态", 200))
                } else {
                    val msg = if (this.id.isMe) "您还没有发表过动态" else "TA还没有发表过动态"
                    this.data.add(EmptyWrapper(msg, 200))
                }
            }
            this.adapter.updateData(this.data)
        }
    }

    // 同步喜欢状态
    private fun syncLikeState(event: LikeEvent) {
        // Any like on a content reloads from page 1, discarding the pages loaded so far.
        if (event.type == "content") loadData(true)
    }

}
