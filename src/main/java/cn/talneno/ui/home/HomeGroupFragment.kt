/*
 * Shows a group-based home feed in tabs, with one tab per joined group plus a featured
 * pseudo-group with id "0" placed first. loadGroups fetches the user's groups, or falls back to
 * recommended groups when there is no session or nothing is joined, and then rebuilds the tabs.
 * Selecting a tab sets currentGroup, whose setter starts a paged loadData into the shared data
 * list. A category panel, driven by AppShare's showing and editing flags, moves groups between the
 * joined and not-joined adapters. Bus events keep follow and like state in step and reload the
 * groups.
 */
package cn.talneno.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.talneno.AppShare
import cn.talneno.R
import cn.talneno.bus.FollowEvent
import cn.talneno.bus.GroupJoinChangeEvent
import cn.talneno.bus.GroupJoinEvent
import cn.talneno.bus.LikeEvent
import cn.talneno.core.bus.SessionChangeEvent
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.isVisible
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.net.result.NetResult
import cn.talneno.core.store.getSession
import cn.talneno.core.ui.BaseFragment
import cn.talneno.core.widget.SimpleToast
import cn.talneno.model.Banner
import cn.talneno.model.Content
import cn.talneno.model.Group
import cn.talneno.model.Topic
import cn.talneno.net.Net
import cn.talneno.net.result.PageResult

import com.google.android.material.tabs.TabLayout
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import kotlinx.android.synthetic.main.fragment_home_group.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick

class HomeGroupFragment : BaseFragment() {

    /**
     * The setter reloads from page 1 on every non-null assignment, even when the same group is
     * assigned again. Assigning null leaves the feed as it is.
     */
    var currentGroup: Group? = null
        set(value) {
            field = value
            if (value != null) {
                loadData(true)
            }
        }
    /**
     * Filled only by the zipped featured refresh and cleared at the start of every featured load,
     * so a load-more pass adds no banner row.
     */
    var banners: List<Banner>? = null
    /**
     * Set when a group is moved in the panel, and consumed when the panel hides so the tabs are
     * rebuilt only after a change.
     */
    var needReload = false

    /**
     * After a successful loadGroups, index 0 holds the "0" pseudo-group, followed by the groups
     * the server marks as joined.
     */
    val groupsJoined = arrayListOf<Group>()
    val groupsNotJoined = arrayListOf<Group>()

    /**
     * Accumulates feed rows, BannerWrapper and Content, across pages. It is cleared only when a
     * refresh succeeds.
     */
    var data: ArrayList<Any> = arrayListOf()

    /**
     * Counts the pages loaded so far. Requests ask for page + 1, and the count rises only on
     * success.
     */
    var page = 0

    private val adapter: SlimAdapter by lazy(HomeGroupAdapterInit(this))

    internal val topicsAdapter: SlimAdapter by lazy(HomeGroupTopicsAdapterInit(this))

    internal val groupJoinedAdapter: SlimAdapter by lazy(HomeGroupJoinedAdapterInit(this))
    val groupNotJoinedAdapter: SlimAdapter by lazy(HomeGroupNotJoinedAdapterInit(this))
    internal val recommendsAdapter: SlimAdapter by lazy(RecommendGroupsAdapterInit(this))
    /**
     * Groups chosen in the recommendation list. onRecommendSelectChange and commitRecommend read
     * it.
     */
    val selected = arrayListOf<Group>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_group, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        // removeAllTabs followed by addTab makes TabLayout select the first new tab, and that
        // selection arrives here and sets currentGroup.
        tabs.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentGroup = tab.tag as? Group
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })

        // toggleGroupExpand reads this same value back with !!, which holds because the observer
        // only fires once a value exists.
        AppShare.homeGroupCateShowing.observe({ lifecycle }) {
            groupExpandCoverV.visibility = it.toVisibility()
            toggleGroupExpand()
        }

        AppShare.homeGroupCateEditing.observe({ lifecycle }) {
            groupEditTV.text = if (it) "完成" else "编辑"
            groupJoinedAdapter.notifyDataSetChanged()
            groupNotJoinedAdapter.notifyDataSetChanged()
        }

        onRXEvent(GroupJoinChangeEvent::class.java) {
            loadGroups()
        }

        groupExpandLL.onClick(NoOpClick)

        // Entering edit mode posts true at once. Leaving it goes through saveGroups, whose
        // callback runs only after both batch requests emit.
        groupEditTV.onClick {
            val editing = !(AppShare.homeGroupCateEditing.value ?: false)
            if (editing)
                AppShare.homeGroupCateEditing.postValue(editing)
            else
                saveGroups(SetHomeGroupCateEditingAction(editing))
        }

        groupExpandCoverV.onClick(HideHomeGroupCateUnlessEditingClick)
        groupMoreIV.onClick(ShowHomeGroupCateClick)
        closeTV.onClick(CloseHomeGroupCateClick)

        // The refresh path passes fromRefresh so that a toast reports whether the top item
        // changed.
        refreshL.setOnRefreshListener {
            loadData(true, true)
        }

        refreshL.setOnLoadMoreListener {
            loadData()
        }

        loadGroups()

        onRXEvent(FollowEvent::class.java) {
            syncFollowState(it)
        }
        onRXEvent(LikeEvent::class.java) {
            syncLikeState(it)
        }
        onRXEvent(SessionChangeEvent::class.java) {
            loadGroups()
        }
        onRXEvent(GroupJoinEvent::class.java) {
            loadGroups()
        }
    }

    /**
     * Updates every Content row whose author matches the event, not only the first one, and then
     * rebinds the whole list.
     */
    private fun syncFollowState(event: FollowEvent) {
        val userId = event.id
        val isFollowed = event.follow
        adapter.data?.forEach {
            if (it is Content && it.user?.id == userId) {
                it.user.followed = isFollowed
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Only "content" events apply, and only the first matching row is changed. likeCount never
     * drops below 0: an unlike at 0 stays 0, and a like at 4 gives 5.
     */
    private fun syncLikeState(event: LikeEvent) {
        if (event.type == "content") {
            adapter.data?.firstOrNull { it is Content && it.id == event.id }?.let {
                it as Content
                it.liked = event.like
                it.likeCount = Math.max(0, if (event.like) it.likeCount + 1 else it.likeCount - 1)
            }
            adapter.notifyDataSetChanged()
        }
    }

    private fun toggleGroupExpand() {
        groupExpandLL.visibility = (AppShare.homeGroupCateShowing.value!!).toVisibility()
        if (groupExpandLL.isVisible()) {
            // The "0" pseudo-group is left out so it can't be moved. Both lists are copied, so
            // panel edits don't touch groupsJoined or groupsNotJoined.
            groupJoinedAdapter.updateData(groupsJoined.filter { it.id != "0" }.toMutableList())
            groupNotJoinedAdapter.updateData(groupsNotJoined.toMutableList())
        } else {
            if (needReload) {
                loadGroups()
                needReload = false
            }
        }
    }

    private fun loadGroups() {
        // Without a session, recommendations are loaded instead of the user's groups.
        if (context?.getSession() == null) {
            loadRecommendGroups()
            return
        }
        Net
            .getGroups()
            .bindToLifecycle(this)
            .with(stateL) { loadGroups() }
            .subscribeNext {
                groupsJoined.clear()
                groupsNotJoined.clear()
                // A null response leaves both lists empty, which leads to the recommendation path
                // below.
                groupsJoined.addAll(it.data?.filter { it.isJoined } ?: emptyList())
                groupsNotJoined.addAll(it.data?.filter { !it.isJoined } ?: emptyList())

                if (groupsJoined.isEmpty()) {
                    // 用户刚开始什么都没有订阅
                    loadRecommendGroups()
                    return@subscribeNext
                }
                recommendLL.gone()

                // Pseudo-group with id "0" stands for the featured feed
                val expandGroup = Group("0", "精选", true)
                // The lists were just cleared, so exactly one pseudo-group sits at index 0 after
                // each load.
                groupsJoined.add(0, expandGroup)
                // A still-joined current group is kept. Otherwise the "0" pseudo-group is
                // assigned, which starts a featured load through the setter.
                if (!groupsJoined.any { it.id == currentGroup?.id }) {
                    currentGroup = groupsJoined.firstOrNull()
                }
                tabs.removeAllTabs()
                for (group in groupsJoined) {
                    tabs.addTab(tabs.newTab().setText(group.name).apply {
                        tag = group
                    })
                }

                recommendLL.gone()
            }
    }

    private fun loadData(refresh: Boolean = false, fromRefresh: Boolean = false) {
        // Resetting before the request means a refresh asks for page 1. Success sets page to 1, so
        // the next load-more asks for page 2.
        if (refresh) {
            page = 0
        }
        if (currentGroup?.id == "0") {
            banners = null
            (if (refresh)
                Observable.zip(Net.getBanners(), Net.getHomeFeatured(page + 1),
                        BiFunction<NetResult<List<Banner>>, NetResult<PageResult<Content>>, NetResult<PageResult<Content>>> { bannersResult, featuredResult ->
                            banners = bannersResult.data
                            featuredResult
                        })
            else Net.getHomeFeatured(page + 1))
                    .bindToLifecycle(this)
                    .with(null, refreshL) { loadData(true) }
                    .subscribeNext {
                        if (fromRefresh){
                            // Compares the first new id with the first existing Content id before
                            // data is cleared, so the toast reports true when the top item
                            // changed.
                            SimpleToast.showRefreshComplete(it.data?.data?.firstOrNull()?.id != data.filterIsInstance<Content>().firstOrNull()?.id)
                        }
                        page += 1
                        // A null hasMore counts as no more data.
                        refreshL.setNoMoreData(it.data?.hasMore != true)
                        if (refresh) {
                            data.clear()
                        }
                        // On refresh, data was just cleared, so a non-empty banner row comes
                        // before all content.
                        banners?.takeIf { it.isNotEmpty() }?.let { data.add(BannerWrapper(it)) }
                        data.addAll(it.data?.data ?: emptyList())

                        adapter.updateData(data)
                    }
        } else {
            // An empty id is sent when no group is set.
            Net.getHomeGroup(currentGroup?.id ?: "", page + 1)
                    .with(null, refreshL) { loadData(true) }
                    .bindToLifecycle(this)
                    .toastOnError()
                    .subscribeNext {
                        if (fromRefresh){
                            SimpleToast.showRefreshComplete(it.data?.contents?.data?.firstOrNull()?.id != data.filterIsInstance<Content>().firstOrNull()?.id)
                        }
                        page += 1
                        refreshL.setNoMoreData(it.data?.contents?.hasMore != true)
                        if (refresh) {
                            data.clear()
                        }
                        data.addAll(it.data?.contents?.data ?: emptyList())

                        adapter.updateData(data)
                    }
        }
    }

    private fun saveGroups(callback: () -> Unit) {
        // Groups now in the joined list but not yet marked joined must be joined. Groups in the
        // not-joined list still marked joined must be left. This works because edit-mode moves
        // don't flip isJoined.
        val joinGroups = (groupJoinedAdapter.data as ArrayList<Group>).filter { !it.isJoined }.map { it.id }
        val leaveGroups = (groupNotJoinedAdapter.data as ArrayList<Group>).filter { it.isJoined }.map { it.id }
        // Both requests are sent even when a list is empty, and the callback runs only after both
        // emit.
        Observable.zip(Net.batchJoinGroup(joinGroups), Net.batchLeaveGroup(leaveGroups), BothDoneZipper)
                .bindToLifecycle(this)
                .withLoading(activity!!)
                .toastOnError()
                .subscribeNext(RunCallbackConsumer(callback))
    }

    /**
     * Outside edit mode, the group is joined on the server right away and isJoined is set. In edit
     * mode it is only moved between lists, and saveGroups later works out the difference.
     */
    internal fun selectGroup(group: Group) {
        needReload = true

        if (AppShare.homeGroupCateEditing.value != true) {
            Net.batchJoinGroup(listOf(group.id))
                    .bindToLifecycle(this)
                    .withLoading(activity!!)
                    .toastOnError()
                    .subscribeNext {
                        (groupNotJoinedAdapter.data as MutableList<Group>).remove(group)
                        (groupJoinedAdapter.data as ArrayList<Group>).add(group)
                        group.isJoined = true
                        groupJoinedAdapter.notifyDataSetChanged()
                        groupNotJoinedAdapter.notifyDataSetChanged()
                    }
        } else {
            (groupJoinedAdapter.data as ArrayList<Group>).add(group)
            (groupNotJoinedAdapter.data as MutableList<Group>).remove(group)
            groupJoinedAdapter.notifyDataSetChanged()
            groupNotJoinedAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Groups can be moved out only in edit mode. Otherwise the tap is ignored.
     */
    internal fun unSelectGroup(group: Group) {
        val editing = AppShare.homeGroupCateEditing.value
        if (editing != true) {
            return
        }
        needReload = true

        (groupNotJoinedAdapter.data as ArrayList<Group>).add(group)
        (groupJoinedAdapter.data as MutableList<Group>).remove(group)
        groupJoinedAdapter.notifyDataSetChanged()
        groupNotJoinedAdapter.notifyDataSetChanged()
    }

    private fun loadRecommendGroups() {
        Net.getRecommendGroups()
                .with(stateL) { loadRecommendGroups() }
                .bindToLifecycle(this)
                .subscribeNext {
                    recommendsAdapter.updateData(it.data ?: emptyList())
                    onRecommendSelectChange()
                }
        // The recommendation panel becomes visible at once, before the request returns.
        recommendLL.visible()
    }

    internal fun onRecommendSelectChange() {
        // The click handler is set again on every call.
        recommendNextTV.onClick(CommitRecommendClick(this))
        // With nothing selected, the button is enabled only when the list contains no Group. For
        // example, an empty list leaves it enabled.
        recommendNextTV.isEnabled = if (selected.isEmpty()) {
            recommendsAdapter.data.none { it is Group }
        } else true
        recommendNextTV.text = if (selected.isEmpty()) "进入圈子" else "（已选${selected.size}个）进入圈子"
    }

    internal fun commitRecommend() {
        Net.batchJoinGroup(selected.map { it.id })
                .bindToLifecycle(this)
                .withLoading(activity!!)
                .toastOnError()
                .subscribeNext {
                    // Rebuilding the groups hides the recommendation panel once the joined list is
                    // non-empty.
                    loadGroups()
                }
    }

    companion object {
        fun newInstance(): HomeGroupFragment {
            return HomeGroupFragment()
        }
    }

    data class ContentHeader(val data: Boolean = true)

    /**
     * Wraps the banners as a single row in data so they show in the feed adapter.
     */
    data class BannerWrapper(val data: List<Banner>)

    data class RecommendTopics(val data: List<Topic>)

}
