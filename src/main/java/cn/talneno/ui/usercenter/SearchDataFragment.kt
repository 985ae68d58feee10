/*
 * Shows one of six searchable lists (followed users, followed topics, followers, visitors, users
 * to pick, created topics), chosen by the type argument, for the owner given by the id argument.
 * Text typed into the search box sets keyword after a 500 ms quiet period, and each assignment
 * reloads the list from its first page. getDataSource picks the request for the type,
 * getDataResult unwraps the reply into row models, and loadData pages through them into data and
 * pushes that list to the adapter. Follow events from RxBus update matching rows in place.
 */
package cn.talneno.ui.usercenter

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import cn.talneno.R
import cn.talneno.bus.DataCountUpdateEvent
import cn.talneno.bus.FollowEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.asNet
import cn.talneno.core.extensions.bindArgument
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.registerDivider
import cn.talneno.core.extensions.registerEmpty
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.with
import cn.talneno.core.model.User
import cn.talneno.core.net.result.NetResult
import cn.talneno.core.ui.BaseFragment
import cn.talneno.core.wrapper.Divider
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.extension.registerContent
import cn.talneno.extension.registerSimpleUser
import cn.talneno.extension.registerTopic
import cn.talneno.extension.registerUserSearch
import cn.talneno.extension.registerVisitor
import cn.talneno.model.Content
import cn.talneno.model.Record
import cn.talneno.model.SimpleUser
import cn.talneno.model.Topic
import cn.talneno.model.Visitor
import cn.talneno.net.Net
import cn.talneno.net.result.PageResult

import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_search_data.*

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimAdapterEx

import org.jetbrains.anko.onClick

/**
 * Calls to setup and the synthetic view references need the inflated layout, so nothing here
 * should run before onViewCreated.
 */
class SearchDataFragment: BaseFragment() {

    /**
     * Each type constant selects the hint, the empty message, the request and the row mapping
     * below; any other value makes getDataSource throw.
     */
    companion object {

        const val TypeFollowingUser = 0
        const val TypeFollowingTopic = 1
        const val TypeFollowedUser = 2
        const val TypeVisitor = 3
        const val TypeChooseUser = 4
        const val TypePublishedTopic = 5

        /**
         * The id is passed to every owner-scoped request; search in choose-user mode ignores it.
         */
        fun newInstance(id: String, type: Int) :BaseFragment {
            val fragment = SearchDataFragment()
            val bundle = Bundle()
            bundle.putString("id", id)
            bundle.putInt("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    val id: String by bindArgument("id")
    val type: Int by bindArgument("type")
    /**
     * Count of pages already loaded. Requests ask for page + 1, so a refresh sets it to 0, fetches
     * page 1, and then raises it to 1; the next load-more fetches page 2.
     */
    var page: Int = 0

    /**
     * Every assignment reloads from the first page, even when the value is the same, so callers
     * compare before they assign.
     */
    var keyword: String? = null
        set(value) {
            field = value
            loadData(true)
        }

    val data = arrayListOf<Any>()
    /**
     * Being lazy, the adapter attaches to contentRV on first use; that happens only in loadData or
     * syncFollowState, after the view exists.
     */
    val adapter by lazy {
        SlimAdapter.create(SlimAdapterEx::class.java)
                .registerExtraSpace()
                .registerEmpty()
                .registerDivider()
                .registerTopic(context)
                .registerContent(context)
                .registerUserSearch(context)
                .registerVisitor(context)
                .registerSimpleUser(context)
                .register<VisitorHeader>(R.layout.item_visitor_header, VisitorHeaderInjector)
                .register<ChooseUserHeader>(R.layout.item_choose_user_header, ChooseUserHeaderInjector)
                .attachTo(contentRV.apply {
                    layoutManager = LinearLayoutManager(activity)
                })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        clearIV.gone()
        searchLL.gone()
        searchET.clearFocus()
        searchET.hint = getSearchHint()
        // Search and Enter are consumed on both key-down and key-up, but only key-down sets the
        // keyword, so one press triggers one reload.
        searchET.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_DOWN) this.keyword = if (searchET.text.isNullOrEmpty()) {
                    null
                } else {
                    searchET.text.toString()
                }
                true
            } else {
                false
            }
        }
        // RxBinding emits the current text when subscribing, so the first load happens here about
        // 500 ms after setup, as keyword goes from null to the text.
        RxTextView.afterTextChangeEvents(searchET)
                .throttleWithTimeout(500, TimeUnit.MILLISECONDS)
                .bindToLifecycle(this)
                .asNet()
                .subscribeNext {
                    clearIV.visibility = (it.editable()?.isBlank() ?: true).toVisibilityReverse()
                    // The inequality check keeps repeated identical text from reloading the list
                    // again.
                    if (keyword != "${it.editable()}") keyword = "${it.editable()}"
                }
        clearIV.onClick {
            searchET.text = null
            keyword = null
        }
        // Pull-to-refresh is off, so the list reloads only when the keyword changes and grows only
        // through load-more.
        refreshL.setEnableRefresh(false)
        refreshL.setOnLoadMoreListener { loadData() }

        onRXEvent(FollowEvent::class.java) {
            syncFollowState(it)
        }
    }

    /**
     * Rows are mutated in place and then redrawn. Follower counts change by one for User and
     * Visitor rows; Content rows only get their followed flag.
     */
    private fun syncFollowState(event: FollowEvent) {
        val id = event.id
        val follow = event.follow
        for (data in adapter.data) {
            when (data) {
                is Content -> {
                    if (data.user?.id == id) {
                        data.user.followed = follow
                    }
                }
                is User -> {
                    if (data.id == id) {
                        data.followed = follow
                        data.followerCount += if (follow) 1 else -1
                    }
                }
                is Visitor -> {
                    if (data.data?.id == id) {
                        data.data.followed = follow
                        data.data.followerCount += if (follow) 1 else -1
                    }
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun getSearchHint(): String {
        return when (type) {
            TypeFollowingUser -> "搜索关注用户"
            TypeFollowingTopic -> "搜索关注话题"
            TypeFollowedUser -> "搜索粉丝"
            TypeVisitor -> "搜索访客"
            TypeChooseUser -> "搜索用户"
            TypePublishedTopic -> "搜索发起话题"
            else -> "搜索"
        }
    }

    /**
     * The type-specific message applies only when no keyword is set; any search that returns
     * nothing gets the generic no-result text.
     */
    private fun getEmptyString(): String {
        return if (keyword.isNullOrBlank()) {
            when (type) {
                TypeFollowingUser -> "您还没有关注任何用户"
                TypeFollowingTopic -> "您还没有关注任何话题"
                TypeFollowedUser -> "还没有人关注您"
                TypeVisitor -> "还没有人访问过您的个人主页"
                TypeChooseUser -> "您还没有关注任何用户"
                TypePublishedTopic -> "您发起的话题通过审核后，会显示在这里"
                else -> "这里没有内容"
            }
        } else {
            "没有找到结果"
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun getDataSource(): Observable<NetResult<PageResult<Any>>> {
        // A local copy lets the null checks below smart-cast it, which the mutable property with a
        // setter cannot do.
        val keyword = this.keyword
        return when (type) {
            TypeFollowingUser -> Net.getFollowingUsers(id, keyword, page + 1)
            TypeFollowingTopic -> Net.getFollowingTopics(id, keyword, page + 1)
            TypeFollowedUser -> Net.getFollowedUsers(id, keyword, page + 1)
            TypeVisitor -> Net.getVisitors(id, keyword, page + 1)
            // With no keyword the picker lists the owner's followed users; with one it runs a
            // global search instead.
            TypeChooseUser -> {
                if (keyword.isNullOrBlank()) {
                    Net.getFollowingUsers(id, keyword, page + 1)
                } else {
                    Net.search(3, keyword, page + 1)
                }
            }
            TypePublishedTopic -> Net.getTopicsCreated(id, keyword, page + 1)
            else -> throw Exception("wrong type")
        } as Observable<NetResult<PageResult<Any>>>
    }

    /**
     * Most types get wrapper records and drop those whose data is null. Visitor records all become
     * Visitor rows with their creation time. Search results in choose-user mode are plain users. A
     * missing page gives an empty list.
     */
    private fun getDataResult(data: NetResult<PageResult<Any>>): List<Any> {
        val list = data.data?.data
        return when (type) {
            TypeFollowingUser -> {
                list?.filter { (it as Record<User>).data.isNotNull()}?.map { (it as Record<User>).data }
            }
            TypeFollowingTopic -> {
                list?.filter { (it as Record<Topic>).data.isNotNull()}?.map { (it as Record<Topic>).data }
            }
            TypeFollowedUser -> {
                list?.filter { (it as Record<User>).data.isNotNull()}?.map { (it as Record<User>).data }
            }
            TypeVisitor -> {
                list?.map { (it as Record<User>).run { Visitor(id, createdAt, this.data) } }
            }
            TypeChooseUser -> {
                if (keyword.isNullOrBlank()) {
                    list?.map { (it as Record<User>).data.run { SimpleUser(this) } }
                } else {
                    list?.map { SimpleUser(it as User) }
                }
            }
            else -> list
        } ?: listOf()
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadData(refresh: Boolean = false) {
        if (refresh) {
            page = 0
        }
        getDataSource()
                .bindToLifecycle(this)
                .with(stateL, refreshL) { loadData(refresh) }
                .subscribeNext {
                    // The total is posted on every page, not only the first, keyed by the type as
                    // text.
                    RxBus.defaultBus.post(DataCountUpdateEvent(type.toString(), it.data?.meta?.total ?: 0))
                    page++
                    refreshL.setNoMoreData(!(it.data?.hasMore ?: false))
                    if (refresh) {
                        data.clear()
                    }

                    // The split happens only on the first page; later visitor pages are appended
                    // below the earlier section without new headers.
                    if (type == TypeVisitor && refresh && (it.data?.data?.isNotEmpty() == true)) {
                        // Split visitors into today's and earlier sections
                        val visitors = getDataResult(it) as List<Visitor>
                        val availableCount = it.data.meta?.total ?: 0
                        val topVisitors = visitors.filter { it.localIsToday }
                        val bottomVisitors = visitors.filter { ! it.localIsToday }
                        data.add(VisitorHeader("今日", topVisitors.size, topVisitors.isEmpty()))
                        data.addAll(topVisitors)
                        data.add(Divider())
                        // The earlier count comes from the server total, not this page: with a
                        // total of 25 and 4 visitors today it shows 21.
                        data.add(VisitorHeader("历史", availableCount - topVisitors.size, false))
                        data.addAll(bottomVisitors)
                    } else {
                        if (type == TypeChooseUser) {
                            // The picker header appears only above the first page of the
                            // unfiltered followed-user list.
                            if (refresh && keyword.isNullOrEmpty()) {
                                data.add(ChooseUserHeader())
                            }
                            data.addAll(getDataResult(it))
                        } else {
                            data.addAll(getDataResult(it))
                        }
                    }

                    // Only an empty first page gets the placeholder; an empty later page adds
                    // nothing.
                    if (refresh && data.isEmpty()) {
                        data.add(EmptyWrapper(getEmptyString()))
                        // Whether the search bar shows here depends only on whether the keyword is
                        // blank.
                        searchLL.visibility = keyword.isNullOrBlank().toVisibilityReverse()
                    } else {
                        searchLL.visible()
                    }
                    adapter.updateData(data)
                }
    }

    /**
     * showEmpty is true when no visitor came today, so that header can show an empty state.
     */
    data class VisitorHeader(val content: String, val count: Int, val showEmpty: Boolean)

    /**
     * The field exists only because a data class must have a property; all instances are equal.
     */
    data class ChooseUserHeader(val data: Boolean = true)
}
