/*
 * Shows the search landing screen: a tappable search bar, then one list whose first row is a
 * ranked topic header and whose later rows are recommended contents. Opening the view runs setup,
 * which wires the search bar, pull-to-refresh and event listeners, then loadData, which fetches
 * recommendations and replaces the adapter's rows. Follow and like events raised elsewhere update
 * the matching Content objects in place and rebind the whole list. The header's expanded flag
 * lives on the header object, so toggling it and rebinding decides whether ten or all topics are
 * drawn.
 */
package cn.talneno.ui.search

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import cn.talneno.R
import cn.talneno.bus.FollowEvent
import cn.talneno.bus.LikeEvent
import cn.talneno.core.extensions.onRXEvent
import cn.talneno.core.extensions.resColor
import cn.talneno.core.extensions.subscribeNext
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.with
import cn.talneno.core.ui.BaseFragment
import cn.talneno.extension.registerContent
import cn.talneno.model.Content
import cn.talneno.model.Topic
import cn.talneno.net.Net
import cn.talneno.ui.group.TopicDetailActivity

import com.gyf.immersionbar.ImmersionBar
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.fragment_search.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.topPadding

class SearchFragment : BaseFragment() {
    /**
     * Header row holding every fetched topic; expanded is mutable so the expand click can flip it
     * on the same object that the adapter holds.
     */
    data class SearchHeader(
        val data: List<Topic>,
        var expanded: Boolean
    )

    companion object {
        fun newInstance() = SearchFragment()
    }

    /**
     * Built on first use and attached to contentRV at that moment, so it must not be read before
     * the fragment's view exists.
     */
    internal val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
            .registerContent(context)
            .register<SearchHeader>(R.layout.item_search_fragment_header) { data, injector ->
                injector
                    .visibility(R.id.expandTV, (data.data.size > 10).toVisibility())
                    .text(R.id.expandTV, if (data.expanded) "收起" else "展开全部")
                    .with<LinearLayout>(R.id.topicsLL) {
                        // Each bind rebuilds the topic rows from scratch; without clearing, every
                        // notifyDataSetChanged would append another full set.
                        it.removeAllViews()

                        // With 15 topics collapsed, indices 0 to 9 pass and ten rows show; once
                        // expanded, all 15 pass.
                        val topics = data.data.filterIndexed { index, _ ->
                            data.expanded || index < 10
                        }

                        for ((index, topic) in topics.withIndex()) {
                            if (index == 0) {
                                // Extra zero-sized copy of the first topic, added ahead of the visible one
                                val placeholder = layoutInflater.inflate(R.layout.item_search_fragment_header_topic, it, false)
                                placeholder.findViewById<TextView>(R.id.indexTV).setBackgroundResource(if (index < 3) R.drawable._search_topic_index_bg else 0)
                                placeholder.findViewById<TextView>(R.id.indexTV).setTextColor(if (index < 3) resColor(R.color.white) else Color.parseColor("#FA810B"))
                                placeholder.findViewById<TextView>(R.id.indexTV).text = (index + 1).toString()
                                placeholder.findViewById<TextView>(R.id.nameTV).text = topic.name
                                placeholder.onClick {
                                    activity?.startActivity<TopicDetailActivity>("id" to topic.id)
                                }
                                it.addView(placeholder, LinearLayout.LayoutParams(0, 0))
                            }
                            val view = layoutInflater.inflate(R.layout.item_search_fragment_header_topic, it, false)
                            // Ranks 1 to 3 (index 0 to 2) get the badge background and white text,
                            // while rank 4 onward has no background and uses the other colour.
                            view.findViewById<TextView>(R.id.indexTV).setBackgroundResource(if (index < 3) R.drawable._search_topic_index_bg else 0)
                            view.findViewById<TextView>(R.id.indexTV).setTextColor(if (index < 3) resColor(R.color.white) else Color.parseColor("#FA810B"))
                            view.findViewById<TextView>(R.id.indexTV).text = (index + 1).toString()
                            view.findViewById<TextView>(R.id.nameTV).text = topic.name
                            view.onClick {
                                activity?.startActivity<TopicDetailActivity>("id" to topic.id)
                            }
                            it.addView(view)
                        }
                    }
                    .clicked(R.id.expandTV) {
                        // Flips the flag on the shared header and rebinds everything, which
                        // re-runs the filter above with the new state.
                        data.expanded = !data.expanded
                        adapter.notifyDataSetChanged()
                    }
                    .clicked(R.id.item) {

                    }
            }
            .attachTo(contentRV.apply {
                layoutManager = LinearLayoutManager(context)
            })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setup()
        loadData()
    }

    private fun setup() {
        // Pads the root by the status bar height so content starts below it; activity!! throws if
        // the fragment is detached.
        root.topPadding = ImmersionBar.getStatusBarHeight(activity!!)

        searchLL.onClick {
            context?.startActivity<SearchActivity>("type" to SearchActivity.TYPE_ALL)
        }

        refreshL.setOnRefreshListener {
            loadData()
        }
        // Only pull-to-refresh is offered, since the recommendations arrive in one response with
        // no paging.
        refreshL.setEnableLoadMore(false)

        onRXEvent<FollowEvent> {
            syncFollowState(it)
        }

        onRXEvent<LikeEvent> {
            syncLikeState(it)
        }
    }

    private fun loadData() {
        // The subscription is tied to this fragment's lifecycle, and the lambda given to with
        // re-runs this same request.
        Net.getSearchRecommends().bindToLifecycle(this)
            .with(stateL, refreshL) { loadData() }
            .subscribeNext {
                // The header is always row 0, even when no topics come back; null topics or
                // contents become empty lists.
                val items = mutableListOf<Any>()
                items.add(SearchHeader(data = it.data?.topics ?: mutableListOf(), expanded = false))
                items.addAll(it.data?.contents ?: mutableListOf())
                adapter.updateData(items)
            }
    }

    private fun syncFollowState(event: FollowEvent) {
        val id = event.id
        val follow = event.follow

        // Updates every content by that user, not just the first, then rebinds even if nothing
        // matched.
        adapter.data
            .filterIsInstance<Content>()
            .filter {
                it.user?.id == id
            }
            .forEach {
                it.user!!.followed = follow
            }

        adapter.notifyDataSetChanged()
    }

    private fun syncLikeState(event: LikeEvent) {
        // Only events of type "content" change anything; other types are ignored.
        when(event.type) {
            "content" -> {
                adapter.data.firstOrNull { it is Content && it.id == event.id }?.let {
                    it as Content
                    it.liked = event.like
                    // Liking moves 5 to 6; unliking at 0 gives -1, which is clamped back to 0.
                    it.likeCount = Math.max(0, if (event.like) it.likeCount + 1 else it.likeCount - 1)
                }

                adapter.notifyDataSetChanged()
            }
        }
    }
}
