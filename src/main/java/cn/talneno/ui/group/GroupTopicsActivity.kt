/*
 * Shows topic posts for one group chosen from a tab strip, plus a slide-out panel for joining and
 * leaving groups. loadGroups fetches the groups, splits them by joined flag, rebuilds the tabs and
 * sets currentGroup; that setter runs loadData(true). Tab selection, pull-to-refresh and load-more
 * also feed loadData. The panel's visibility and edit mode come from shared AppShare values that
 * this activity observes. selectGroup and unSelectGroup move groups between the two panel
 * adapters, and saveGroups sends the joins and leaves when editing ends.
 */
package cn.talneno.ui.group

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import cn.talneno.AppShare
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.FollowEvent
import cn.talneno.bus.GroupJoinChangeEvent
import cn.talneno.core.bus.RxBus
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.isVisible
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.registerEmpty
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toastOnError
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.withLoading
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.extension.registerTopic
import cn.talneno.model.Content
import cn.talneno.model.Group
import cn.talneno.net.Net
import cn.talneno.ui.home.BothDoneZipper
import cn.talneno.ui.home.NoOpClick
import cn.talneno.ui.home.RunCallbackConsumer
import cn.talneno.ui.search.SearchActivity
import com.google.android.material.tabs.TabLayout
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_group_topics.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class GroupTopicsActivity : BaseActivity() {

    /**
     * Group id from the launch intent; loadGroups opens on the matching joined group, else the
     * first one.
     */
    val id: String by bindExtra("id")
    /**
     * Set when groups are reloaded after a membership change, so onDestroy knows to post
     * GroupJoinChangeEvent.
     */
    var changed = false
    /**
     * Number of topic pages loaded. loadData asks for page + 1 and increments page only on
     * success, so a failed load-more retries the same page.
     */
    var page = 0
    /**
     * While false, tab selections are ignored, so rebuilding the tabs in loadGroups starts no
     * extra loads.
     */
    var dataLoaded = false

    /**
     * First access also gives contentRV a vertical LinearLayoutManager and attaches this adapter
     * to it.
     */
    private val adapter by lazy {
        SlimAdapter.create().registerEmpty()
            .registerTopic(this)
            .attachTo(contentRV.apply { layoutManager = LinearLayoutManager(context) })
    }

    internal val groupJoinedAdapter: SlimAdapter by lazy(JoinedGroupsAdapterInit(this))

    internal val groupNotJoinedAdapter: SlimAdapter by lazy(NotJoinedGroupsAdapterInit(this))

    /**
     * Assigning a non-null group reloads its topics from the first page; assigning null only
     * stores it.
     */
    var currentGroup: Group? = null
        set(value) {
            field = value
            value?.run { loadData(true) }
        }

    /**
     * Set by selectGroup and unSelectGroup; checked when the panel closes to decide whether groups
     * are reloaded.
     */
    var needReload = false
    val groupsJoined = arrayListOf<Group>()
    val groupsNotJoined = arrayListOf<Group>()

    var data = arrayListOf<Any>()
    val selected = arrayListOf<Group>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_topics)
        setup()
    }

    private fun setup() {
        titleTV.text = "话题话题"
        backIV.onClick { finish() }
        rightIV.imageResource = R.drawable._topic_search
        rightIV.visible()
        rightIV.onClick {
            startActivity<SearchActivity>("type" to SearchActivity.TYPE_TOPIC)
        }
        tabs.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (!dataLoaded) return
                currentGroup = tab.tag as? Group
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
        // Each change of the showing value updates the cover view and then the panel; the observer
        // is tied to this activity's lifecycle.
        AppShare.groupCateShowing.observe(LifecycleOwner { lifecycle }, Observer {
            groupExpandCoverV.visibility = it.toVisibility()
            toggleGroupExpand()
        })
        // Rebinds both panel lists so their items redraw for the current edit mode.
        AppShare.groupCateEditing.observe(LifecycleOwner { lifecycle }, Observer {
            groupEditTV.text = if (it) "完成" else "编辑"
            groupJoinedAdapter.notifyDataSetChanged()
            groupNotJoinedAdapter.notifyDataSetChanged()
        })
        groupExpandLL.onClick(NoOpClick)
        groupEditTV.onClick {
            // A missing value counts as not editing, so the first tap enters edit mode.
            val editing = !(AppShare.groupCateEditing.getValue() ?: false)
            // Leaving edit mode saves membership first, and the edit-state change is handed to
            // saveGroups as its callback.
            if (!editing) {
                saveGroups(SetGroupCateEditingAction(editing))
            } else {
                AppShare.groupCateEditing.postValue(editing)
            }
        }
        groupExpandCoverV.onClick(HideGroupCateUnlessEditingClick)
        groupMoreIV.onClick(ShowGroupCateClick)
        closeTV.onClick(CloseGroupCateClick)
        refreshL.setOnRefreshListener { loadData(true) }
        refreshL.setOnLoadMoreListener { loadData() }
        loadGroups()
        onRXEvent(FollowEvent::class.java) { syncFollowState(it) }
    }

    private fun syncFollowState(event: FollowEvent) {
        val id = event.id
        val follow = event.follow
        // Only Content items whose author has the event's user id are changed; other rows, such as
        // the empty placeholder, are skipped.
        adapter.data.filterIsInstance<Content>()
            .filter { it.user?.id == id }
            .forEach { it.user!!.isFollowed = follow }
        adapter.notifyDataSetChanged()
    }

    private fun toggleGroupExpand() {
        groupExpandLL.visibility = AppShare.groupCateShowing.getValue()!!.toVisibility()
        // Opening the panel copies the group lists into its adapters and leaves out the prepended
        // group with id "0". Closing the panel reloads the groups only if membership changed while
        // it was open.
        if (groupExpandLL.isVisible) {
            groupJoinedAdapter.updateData(groupsJoined.filter { it.id != "0" }.toMutableList())
            groupNotJoinedAdapter.updateData(groupsNotJoined.toMutableList())
        } else {
            if (needReload) {
                loadGroups()
                needReload = false
                changed = true
            }
        }
    }

    private fun loadGroups() {
        // If this fails, stateL offers a retry that calls loadGroups again.
        Net.getGroups().bindToLifecycle(this)
            .with(stateL) { loadGroups() }
            .subscribeNext {
                groupsJoined.clear()
                groupsNotJoined.clear()
                groupsJoined.addAll(it.data?.filter { it.isJoined } ?: emptyList())
                groupsNotJoined.addAll(it.data?.filter { !it.isJoined } ?: emptyList())
                // prepend the "all" group
                groupsJoined.add(0, Group("0", "全部", true))
                dataLoaded = false // the tabs rebuilt here select no group: the group below loads once
                tabs.removeAllTabs()
                groupsJoined.forEach { group ->
                    val tab = tabs.newTab().setText(group.name)
                    tab.tag = group
                    tabs.addTab(tab)
                }
                recommendLL.gone()
                // With no id match this picks the prepended group at index 0. This assignment
                // triggers the single topic load.
                currentGroup = (groupsJoined.firstOrNull { it.id == id } ?: groupsJoined.firstOrNull())
                val index = groupsJoined.indexOf(currentGroup)
                if (!groupsJoined.isEmpty()) tabs.getTabAt(index)?.select()
                dataLoaded = true
            }
    }

    private fun loadData(refresh: Boolean = false) {
        if (refresh) page = 0
        // After a refresh, page is 0, so page 1 is fetched, and each success moves it on. For
        // example, the second load-more asks for page 3.
        Net.getGroupTopics(currentGroup?.id ?: "", page + 1)
            .with(null, refreshL) { loadData(true) }
            .bindToLifecycle(this)
            .toastOnError()
            .subscribeNext {
                page += 1
                refreshL.setNoMoreData(!(it.data?.hasMore ?: false))
                if (refresh) data.clear()
                data.addAll(it.data?.data ?: emptyList())
                // The empty placeholder is added only on a refresh with no results, not when a
                // later page comes back empty.
                if (refresh && data.isEmpty()) data.add(EmptyWrapper())
                adapter.updateData(data)
            }
    }

    private fun saveGroups(callback: () -> Unit) {
        // groups moved between the lists while editing keep their old joined flag
        val unselectedGroupIds = (groupJoinedAdapter.data as ArrayList<Group>).filterNot { g -> g.isJoined }.map { it.id }
        val selectedGroupIds = (groupNotJoinedAdapter.data as ArrayList<Group>).filter { g -> g.isJoined }.map { it.id }
        // zip emits only after both requests emit, so the callback waits for both; an error is
        // shown as a toast.
        Observable.zip(
            Net.batchJoinGroup(unselectedGroupIds),
            Net.batchLeaveGroup(selectedGroupIds),
            BothDoneZipper
        ).bindToLifecycle(this)
            .withLoading(this)
            .toastOnError()
            .subscribeNext(RunCallbackConsumer(callback))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tells other screens that group membership changed.
        if (changed) RxBus.defaultBus.post(GroupJoinChangeEvent())
    }

    internal fun selectGroup(group: Group) {
        needReload = true
        // Outside edit mode, the join is sent at once and the group moves only on success. In edit
        // mode, it moves locally with isJoined unchanged, leaving the request to saveGroups.
        if (AppShare.groupCateEditing.value != true) {
            Net.batchJoinGroup(listOf(group.id)).bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .subscribeNext {
                    groupNotJoinedAdapter.data.remove(group)
                    (groupJoinedAdapter.data as ArrayList<Any>).add(group)
                    group.isJoined = true
                    groupJoinedAdapter.notifyDataSetChanged()
                    groupNotJoinedAdapter.notifyDataSetChanged()
                }
        } else {
            (groupJoinedAdapter.data as ArrayList<Any>).add(group)
            groupNotJoinedAdapter.data.remove(group)
            groupJoinedAdapter.notifyDataSetChanged()
            groupNotJoinedAdapter.notifyDataSetChanged()
        }
    }

    internal fun unSelectGroup(group: Group) {
        // Groups can be left only in edit mode; isJoined stays true until saveGroups sends the
        // leave.
        if (AppShare.groupCateEditing.value != true) return
        needReload = true
        (groupNotJoinedAdapter.data as ArrayList<Any>).add(group)
        groupJoinedAdapter.data.remove(group)
        groupJoinedAdapter.notifyDataSetChanged()
        groupNotJoinedAdapter.notifyDataSetChanged()
    }
}
