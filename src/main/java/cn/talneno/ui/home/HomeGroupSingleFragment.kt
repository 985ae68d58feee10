/*
 * Shows a home feed made of a banner row, a group header row and paged Content, with a horizontal
 * strip of groups above it and a paged group grid with an indicator and a one-time swipe prompt.
 * setup wires pull-to-refresh and load-more to loadData, which fetches the next featured page and,
 * on refresh, also groups and banners, then rebuilds the shared data list and hands it to the
 * lazily built SlimAdapter. page, groups and banners are state written by loadData and read by
 * groupPage, inflateGroups and the adapters. Follow and like events from the RX bus patch matching
 * Content rows in place.
 */
package cn.talneno.ui.home

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import cn.talneno.R
import cn.talneno.bus.FollowEvent
import cn.talneno.bus.LikeEvent
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.isVisible
import cn.talneno.core.extensions.gone
import cn.talneno.core.extensions.visible
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.registerExtraSpace
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.with
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.net.result.NetResult
import cn.talneno.core.store.Prefs
import cn.talneno.core.ui.BaseFragment
import cn.talneno.core.widget.SimpleToast
import cn.talneno.core.wrapper.ExtraSpace
import cn.talneno.model.Banner
import cn.talneno.model.Content
import cn.talneno.model.Group
import cn.talneno.net.Net
import cn.talneno.net.result.PageResult

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.functions.Function3

import kotlin.math.roundToInt

import net.idik.lib.slimadapter.SlimAdapter

class HomeGroupSingleFragment : BaseFragment() {

    /**
     * Count of pages already loaded: requests ask for page + 1, so 0 means nothing loaded yet; it
     * is reset on refresh and incremented after each successful response.
     */
    var page = 0 // 当前页码

    /**
     * Holds mixed row types (BannerWrapper, ContentHeader, Content) that are pushed to the adapter
     * as a whole.
     */
    var data = arrayListOf<Any>() // 首页内容列表数据

    var banners: List<Banner>? = null // 轮播数据

    var groups: List<Group>? = null // 圈子列表数据

    val groupPerPage = 6 // 每页圈子数量

    private val adapter: SlimAdapter by lazy(GroupSingleAdapterInit(this)) // 首页内容列表 Adapter

    private val groupVPAdapter: PagerAdapter by lazy(GroupPagerAdapterInit(this)) // 圈子列表 Adapter

    companion object {
        fun newInstance() = HomeGroupSingleFragment()
    }

    // 圈子分页数
    val groupPage get() = ((groups?.size ?: 0) + groupPerPage - 1) / groupPerPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_home_group_single, null, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    // 初始化
    private fun setup() {
        // Only pull-to-refresh passes fromRefresh as true, so the refresh toast is not shown on
        // the initial load.
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshL).setOnRefreshListener { loadData(true, true) }
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshL).setOnLoadMoreListener { loadData() }
        onRXEvent(FollowEvent::class.java) { syncFollowState(it) }
        onRXEvent(LikeEvent::class.java) { syncLikeState(it) }
        loadData(true)
    }

    // 同步关注状态
    private fun syncFollowState(event: FollowEvent) {
        val id = event.id
        val follow = event.follow
        adapter.data?.forEach {
            // Every Content row by that user gets the new follow state, not just the first.
            if (it is Content && it.user?.id == id) it.user.followed = follow
        }
        adapter.notifyDataSetChanged()
    }

    // 同步点赞状态
    private fun syncLikeState(event: LikeEvent) {
        // Likes of other types are ignored, and only the first Content with the matching id is
        // updated.
        if (event.type != "content") return
        adapter.data?.firstOrNull { it is Content && it.id == event.id }?.let {
            (it as Content).run {
                liked = event.like
                // The count moves by one and is clamped at zero, so unliking at a count of 0
                // leaves 0.
                likeCount = (if (event.like) likeCount + 1 else likeCount - 1).coerceAtLeast(0)
            }
        }
        adapter.notifyDataSetChanged()
    }

    // 加载数据，刷新时同时拉取圈子和轮播
    private fun loadData(refresh: Boolean = false, fromRefresh: Boolean = false) {
        if (refresh) page = 0
        // On refresh the three requests are zipped, which emits only once all three have emitted;
        // the combiner stores groups and banners as a side effect and passes the featured page on.
        var request = if (refresh) Observable.zip(
                Net.getGroups(),
                Net.getBanners(),
                Net.getHomeFeatured(page + 1),
                Function3<NetResult<List<Group>>, NetResult<List<Banner>>, NetResult<PageResult<Content>>, NetResult<PageResult<Content>>>
                { groupsResult, bannersResult, featuredResult ->
                    groups = groupsResult.data
                    banners = bannersResult.data
                    featuredResult
                })
            else Net.getHomeFeatured(page + 1)
        // The request is bound to the fragment until DESTROY, and `with` gets the refresh layout
        // and a lambda that reloads from the first page.
        request = request.bindUntilEvent(this, FragmentEvent.DESTROY).with(null, view!!.findViewById<SmartRefreshLayout>(R.id.refreshL)) { loadData(true) }
        request.subscribeNext {
            if (fromRefresh)
                // Compares the first new item's id with the first Content already shown, before
                // data is cleared, so the toast can tell whether anything new arrived.
                SimpleToast.showRefreshComplete(it.data?.data?.firstOrNull()?.id != data.filterIsInstance<Content>().firstOrNull()?.id)
            page++
            view!!.findViewById<SmartRefreshLayout>(R.id.refreshL).setNoMoreData(!(it.data?.hasMore ?: false))
            // On refresh the rows are rebuilt: the banner row is added only when there are
            // banners, while the header row is always added, with an empty list if groups is null.
            if (refresh) {
                data.clear()
                if (!banners.isNullOrEmpty()) data.add(BannerWrapper(banners!!))
                data.add(ContentHeader(groups ?: emptyList()))
                // Each read of groupTopAdapter builds a fresh adapter attached to groupsRV; the
                // strip is padded with 10dp spacers at both ends.
                groupTopAdapter.updateData(arrayListOf<Any>().apply {
                    add(ExtraSpace(10.asDp(), true))
                    groups?.let { addAll(it) }
                    add(ExtraSpace(10.asDp(), true))
                })
            }
            // A null page adds nothing, so the list keeps its current rows.
            data.addAll(it.data?.data ?: arrayListOf())
            adapter.updateData(data)
        }
    }

    /**
     * Wraps the banner list so the adapter can treat it as a single row.
     */
    data class BannerWrapper(val data: List<Banner>)

    /**
     * Wraps the group list so the header is a single row.
     */
    data class ContentHeader(val data: List<Group>)


    internal fun getGroupAdapter() = SlimAdapter.create().register<Group>(R.layout.item_group_group,
            GroupPageItemInjector(this)
    )

    private val groupTopAdapter: SlimAdapter
        get() = SlimAdapter.create().registerExtraSpace().register<Group>(R.layout.item_group_group_horizontal,
            GroupStripItemInjector(this)
        ).attachTo(view!!.findViewById<RecyclerView>(R.id.groupsRV).apply {
            // Item animations are turned off for this strip.
            itemAnimator = null
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        })

    // 初始化圈子列表
    internal fun inflateGroups(vp: ViewPager, indicator: ViewGroup, data: List<Group>) {
        // Keeps up to 10 pages on each side of the current one alive.
        vp.offscreenPageLimit = 10
        vp.adapter = groupVPAdapter
        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The indicator slides 30dp per page, so position 1 at offset 0.5 gives a left
                // margin of 45dp.
                val indicatorV = view!!.findViewById<View>(R.id.indicatorV)
                (indicatorV.layoutParams as FrameLayout.LayoutParams).leftMargin = ((position + positionOffset) * 30.asDp()).roundToInt()
                indicatorV.layoutParams = indicatorV.layoutParams
            }

            override fun onPageSelected(position: Int) {
                // Reaching the second page counts as having seen the prompt.
                if (position == 1) hideGroupPagePrompt()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // The indicator is shown only when there is more than one page, and its width of 30dp per
        // page matches the slide step.
        indicator.visibility = (groupPage > 1).toVisibility()
        if (indicator.isVisible) {
            indicator.layoutParams.width = 30.asDp() * groupPage
            indicator.layoutParams = indicator.layoutParams
        }
        // The prompt is shown only while attached to an activity and until the preference has been
        // cleared.
        if (activity == null || !Prefs.groupPagePrompt) return
        if (groupPage > 1) {
            val groupPageTV = view!!.findViewById<TextView>(R.id.groupPageTV)
            groupPageTV.visible()
            // Hides the prompt after 10 seconds, but only if the view still exists.
            groupPageTV.postDelayed({ if (view != null) hideGroupPagePrompt() }, 10 * 1000L)
            val space = 4.asDp().toFloat()
            // Moves the prompt 4dp down, then 4dp up, then back, once per second and without end.
            ObjectAnimator.ofFloat(groupPageTV, "translationY", 0f, space, -space, 0f).apply {
                duration = 1000L
                repeatCount = ValueAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
        }
    }

    // 隐藏圈子切换提示
    internal fun hideGroupPagePrompt() {
        view!!.findViewById<TextView>(R.id.groupPageTV).clearAnimation()
        view!!.findViewById<TextView>(R.id.groupPageTV).gone()
        // Clearing the preference keeps the prompt from showing again.
        Prefs.groupPagePrompt = false
    }
}
