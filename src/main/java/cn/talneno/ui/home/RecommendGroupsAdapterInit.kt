/*
 * Builds the recommend-group adapter and attaches it to the fragment's recommendRV as a
 * three-column grid. It also passes itself to RecommendGroupItemInjector as the
 * RecommendsAdapterProvider.
 */
package cn.talneno.ui.home

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.talneno.R

import net.idik.lib.slimadapter.SlimAdapter

internal class RecommendGroupsAdapterInit(override val fragment: HomeGroupFragment) : () -> SlimAdapter, RecommendsAdapterProvider {

    override fun invoke(): SlimAdapter {
        // 创建适配器实例
        val adapter = SlimAdapter.create()
                .register(R.layout.item_recommend_group, RecommendGroupItemInjector(this))

        // 推荐列表使用三列网格布局
        val recycleView = fragment.view!!.findViewById<RecyclerView>(R.id.recommendRV)
        val gridLayoutManager = GridLayoutManager(recycleView.context, 3)
        gridLayoutManager.spanSizeLookup = SingleSpanSizeLookup()
        recycleView.layoutManager = gridLayoutManager
        return adapter.attachTo(recycleView)
    }
}
