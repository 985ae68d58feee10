/*
 * Binds the recommended-topics row. When the topic list is empty, an empty message takes the place
 * of the horizontal list. Otherwise the fragment's shared topicsAdapter is filled with the topics
 * and padded by a spacer at each end. The more link opens the full topic list.
 */
package cn.talneno.ui.home

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.talneno.R
import cn.talneno.core.extensions.asDp
import cn.talneno.core.extensions.toVisibility
import cn.talneno.core.extensions.toVisibilityReverse
import cn.talneno.core.wrapper.ExtraSpace
import cn.talneno.ui.group.TopicListActivity

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

import org.jetbrains.anko.startActivity

class RecommendTopicsInjector(private val factory: FollowedAdapterInit): SlimInjector<HomeFollowedFragment.RecommendTopics> {

    override fun onInject(data: HomeFollowedFragment.RecommendTopics, injector: IViewInjector<*>) {
        val isEmpty = data.data.isEmpty()

        injector.visibility(R.id.moreTV, isEmpty.toVisibilityReverse(false))
            .visibility(R.id.contentRV, isEmpty.toVisibilityReverse())
            .visibility(R.id.emptyTV, isEmpty.toVisibility())
            .with<RecyclerView>(R.id.contentRV) { recycler ->
                // Horizontal list padded with spacers at both ends
                factory.fragment.topicsAdapter.apply {
                    // The layout manager and adapter are set up only on the first bind of this
                    // RecyclerView; when the row is rebound, only the data is replaced.
                    if (recycler.adapter == null) {
                        recycler.layoutManager = LinearLayoutManager(recycler.context, LinearLayoutManager.HORIZONTAL, false)
                        attachTo(recycler)
                    }
                    // For example, three topics give five items: a spacer built from 10.asDp(),
                    // the three topics, and a second spacer.
                    updateData(mutableListOf<Any>(ExtraSpace(10.asDp(), isHorizontal = true)).apply {
                        addAll(data.data)
                        add(ExtraSpace(10.asDp(), isHorizontal = true))
                    })
                }
            }
            .clicked(R.id.moreTV) {
                // If the fragment has no context, for example when it is detached, the click does
                // nothing.
                factory.fragment.context?.startActivity<TopicListActivity>()
            }
    }
}
