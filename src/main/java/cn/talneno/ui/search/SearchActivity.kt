/*
 * Runs a search screen that shows either the recent-search history or paged network results for
 * the typed keyword. Typing settles for 500 ms before onKeywordChange runs: an empty box shows the
 * history, and any other text reloads the results from page one. Pressing search or enter also
 * stores the keyword in KPrefs.recentSearch. Result pages build up in data and are pushed to the
 * adapter. Follow and like events from the bus update items already on screen, and a change to
 * AppShare.editingContent closes the screen.
 */
package cn.talneno.ui.search

import android.os.Bundle
import android.view.KeyEvent

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cn.talneno.AppShare
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.bus.FollowEvent
import cn.talneno.bus.LikeEvent
import cn.talneno.core.annotation.AutoHideKeyboard
import cn.talneno.core.extensions.bindExtra
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.isNotNull
import cn.talneno.core.extensions.asNet
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.model.User
import cn.talneno.core.widget.SimpleToast
import cn.talneno.core.wrapper.EmptyWrapper
import cn.talneno.model.Content
import cn.talneno.model.ContentEditing
import cn.talneno.model.KPrefs
import cn.talneno.model.Topic
import cn.talneno.net.Net

import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_search.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick

/**
 * 搜索结果页面主体
 */
@AutoHideKeyboard
class SearchActivity : BaseActivity() {

    /**
     * Tab positions 0 to 2 map to TYPE_CONTENT through TYPE_USER by adding 1, so these values must
     * stay in tab order; TYPE_GROUP has no tab.
     */
    companion object {
        const val TYPE_ALL = 0
        const val TYPE_CONTENT = 1
        const val TYPE_TOPIC = 2
        const val TYPE_USER = 3
        const val TYPE_GROUP = 4
    }

    data class SearchHistoryHeader(val empty: Boolean)
    data class SearchHistory(val data: String)

    /**
     * Counts the pages already loaded. Each request asks for page + 1, a refresh resets it to 0,
     * and each successful response adds 1.
     */
    var page: Int = 0 // 当前页码

    val type: Int by bindExtra("type")// 搜索结果页支持搜索类型
    /**
     * The tabs change this only when type is TYPE_ALL. For any other type, setup fixes it to that
     * type.
     */
    var currentType: Int = TYPE_CONTENT// 当前选择搜索结果类型，默认动态
    val data = ArrayList<Any>()// 搜索结果列表
    /**
     * Lets the first delivery from the editingContent observer pass without closing the screen.
     * Any later change then finishes the activity.
     */
    var ignore = true // 是否忽略editingContent的监听

    private val adapter: SlimAdapter by lazy(SearchAdapterFactory(this))

    val keyword: String
        get() = searchET.text.toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        setup()
    }

    // 初始化数据
    private fun setup() {
        // A TYPE_ALL launch keeps the default TYPE_CONTENT, which matches the first tab.
        if (type != TYPE_ALL) currentType = type

        searchET.hint = when(type) {
            TYPE_CONTENT    -> "搜索动态"
            TYPE_TOPIC      -> "搜索话题话题"
            TYPE_USER       -> "搜索用户"
            TYPE_GROUP      -> "搜索圈子"
            TYPE_ALL        -> "搜索动态、话题、用户"
            else            -> ""
        }
        cancelTV.onClick {
            finish()
        }

        clearIV.gone()
        clearIV.onClick {
            searchET.setText(null)
            onKeywordChange()
        }

        // 使用键盘搜索或回车键，开始执行搜索
        searchET.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only ACTION_DOWN starts a saved search, so a single key press does not search
                // twice. Returning true consumes both the down and the up event.
                if (event.action == KeyEvent.ACTION_DOWN) onKeywordChange(true)
                true
            } else {
                false
            }
        }
        // 是否显示清除按钮，并按新关键词刷新
        RxTextView.afterTextChangeEvents(searchET).throttleWithTimeout(500, TimeUnit.MILLISECONDS)
                .bindToLifecycle(this).asNet().subscribeNext {
                    clearIV.visibility = it.editable().isNullOrBlank().toVisibilityReverse()
                    onKeywordChange()
                }

        tabs.addTab(tabs.newTab().setText("动态"))
        tabs.addTab(tabs.newTab().setText("话题"))
        tabs.addTab(tabs.newTab().setText("用户"))
        tabs.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                // For example, tab position 1 gives currentType 2, which is TYPE_TOPIC.
                currentType = tab.position + 1
                onKeywordChange()
            }
        })

        showHistory()

        // 用户状态发生变化，同步搜索列表
        onRXEvent(FollowEvent::class.java) {
            syncFollowState(it)
        }
        // 动态点赞发生变化，同步搜索列表
        onRXEvent(LikeEvent::class.java) {
            syncLikeState(it)
        }

        // Pull-to-refresh is turned off. The first page loads through keyword changes, and this
        // list only loads more pages.
        refreshL.setEnableRefresh(false)
        refreshL.setOnLoadMoreListener {
            showResult(false)
        }

        // 发布话题后关闭页面
        AppShare.editingContent.observe(LifecycleOwner { lifecycle }, Observer<ContentEditing> {

            if (ignore) {
                ignore = false
            } else {
                finish()
            }
        })
    }

    private fun syncFollowState(event: FollowEvent) {
        val id = event.id
        val follow = event.follow
        adapter.data.forEach {
            if (it is Content && it.user?.id == id) it.user.followed = follow
            if (it is User && it.id == id) {
                it.followed = follow
                // Adds or removes one follower so the shown count matches the new follow state
                // without a reload.
                it.followerCount += if (follow) 1 else -1
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun syncLikeState(event: LikeEvent) {
        if (event.type == "content") {
            val content = adapter.data.firstOrNull { it is Content && it.id == event.id } as? Content
            content?.apply {
                liked = event.like
                // The count is kept at zero or above, so an unlike at count 0 stays 0.
                likeCount = Math.max(0, if (event.like) likeCount + 1 else likeCount - 1)
            }
            adapter.notifyDataSetChanged()
        }
    }

    // 关键词改变后执行相应页面切换
    private fun onKeywordChange(save: Boolean = false) {
        if (keyword.isEmpty()) {
            showHistory()
        } else {
            if (save) { // 如果需要保存记录
                KPrefs.recentSearch.let {
                    // Removes the keyword and puts it back at the front, so the list has no
                    // duplicates. For example, ["a","b"] with "b" becomes ["b","a"].
                    it.removeAll { it == keyword }
                    it.add(0, keyword)
                    // Keeps at most 100 entries and writes the list back to KPrefs.
                    KPrefs.recentSearch = it.subList(0, Math.min(it.size, 100)).toMutableList() as ArrayList<String>
                }
            }
            showResult(true)
        }
    }

    // 显示搜索历史
    private fun showHistory() {
        tabLL.gone()

        stateL.showContent()
        // The header comes first and carries whether the history is empty. The entries follow,
        // newest first.
        adapter.updateData(mutableListOf<Any>().apply {
            KPrefs.recentSearch.apply {
                add(SearchHistoryHeader(isEmpty()))
                addAll(map { SearchHistory(it) })
            }
        })
    }

    // 显示搜索结果
    private fun showResult(refresh: Boolean) {
        // The tab row is shown only when the screen was opened with TYPE_ALL.
        tabLL.visibility = (type == TYPE_ALL).toVisibility()
        if (refresh) page = 0

        currentType.let {
            // The lambda passed to with repeats the same request with the same refresh flag.
            Net.search(it, keyword, page + 1).bindToLifecycle(this).with(stateL, refreshL) {showResult(refresh)}.subscribeNext {
                page++
                refreshL.setNoMoreData(it.data == null || !it.data.hasMore)

                data.apply {
                    if (refresh) clear()
                    addAll(it.data?.data ?: emptyList())
                    // When a fresh search returns nothing, a topic search made while content is
                    // being edited adds the raw keyword as an item. Every other search adds an
                    // empty-state message.
                    if (refresh && isEmpty()) {
                        if (type == TYPE_TOPIC && AppShare.editingContent.value.isNotNull()) {
                            add(keyword)
                        } else {
                            add(EmptyWrapper("没有找到结果"))
                        }
                    }
                }
                adapter.updateData(data)
            }
        }
    }

    // 清除历史
    fun clearHistory() {
        KPrefs.recentSearch = arrayListOf()
        showHistory()
    }

    fun removeHistory(item: String) {
        KPrefs.recentSearch.apply {
            remove(item)
            // Assigning the list back to KPrefs stores the removal, not just the change to the
            // in-memory list.
            KPrefs.recentSearch = this
            showHistory()
        }
    }

    // 创建话题，完成选择后关闭页面
    fun createTopic() {
        val keyword = keyword

        // Topic names are limited to 30 characters. A longer keyword only shows a toast.
        if (keyword.length > 30) {
            SimpleToast.show("最多输入30个字")
            return
        }

        // Posting the same object notifies the observers. Since ignore is already false by then,
        // this activity's observer finishes the screen.
        AppShare.editingContent.value?.topic = Topic("", keyword)
        // 设置数据有变化
        AppShare.editingContent.postValue(AppShare.editingContent.value)
    }
}
