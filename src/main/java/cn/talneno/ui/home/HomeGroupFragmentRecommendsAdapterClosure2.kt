package cn.talneno.ui.home

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.talneno.R

import net.idik.lib.slimadapter.SlimAdapter

internal class HomeGroupFragmentRecommendsAdapterClosure2(override val fragment: HomeGroupFragment) : () -> SlimAdapter, RecommendsAdapterProvider {

    override fun invoke(): SlimAdapter {
        // 创建适配器实例
        val adapter = SlimAdapter.create()
                .register(R.layout.item_recommend_group, HomeGroupFragmentRecommendsAdapterClosure2x1(this))

        // 推荐列表使用三列网格布局
        val recycleView = fragment.view!!.findViewById<RecyclerView>(R.id.recommendRV)
        val gridLayoutManager = GridLayoutManager(recycleView.context, 3)
        gridLayoutManager.spanSizeLookup = HomeGroupFragmentRecommendsAdapterClosure2x2x1x1()
        recycleView.layoutManager = gridLayoutManager
        return adapter.attachTo(recycleView)
    }
}
