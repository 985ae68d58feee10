/*
 * Binds one recommended group as a toggle whose state comes from whether the fragment's selected
 * collection contains it. A click removes the group if present and adds it otherwise. The whole
 * recommendsAdapter is then rebound so every item's selected state is redrawn. Finally the
 * fragment's onRecommendSelectChange is called.
 */
package cn.talneno.ui.home

import android.view.View
import cn.talneno.R
import cn.talneno.model.Group
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

class RecommendGroupItemInjector(private val provider: RecommendsAdapterProvider) : SlimInjector<Group> {
    override fun onInject(data: Group, injector: IViewInjector<out IViewInjector<*>>) {
        injector.text(R.id.item, data.name)
            .selected(R.id.item, provider.fragment.selected.contains(data))
            .clicked(R.id.item, View.OnClickListener {
                if (provider.fragment.selected.contains(data)) provider.fragment.selected.remove(data)
                else provider.fragment.selected.add(data)
                provider.fragment.recommendsAdapter.notifyDataSetChanged()
                provider.fragment.onRecommendSelectChange()
            })
    }
}
