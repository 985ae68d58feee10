/*
 * Builds a three-column grid adapter for the groups already joined and attaches it to
 * groupsJoinedRV. Each group is drawn selected, with a remove icon on its edit view. That icon's
 * visibility follows AppShare.homeGroupCateEditing, treated as false when the value is unset.
 * Tapping the item hands the group to the fragment's unSelectGroup.
 */
package cn.talneno.ui.home

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.AppShare
import cn.talneno.R
import cn.talneno.core.extensions.toVisibility
import cn.talneno.model.Group
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

class HomeGroupJoinedAdapterInit(private val fragment: HomeGroupFragment) : () -> SlimAdapter {
    override fun invoke(): SlimAdapter {
        return SlimAdapter.create()
                .register(R.layout.item_group_expand_item, object : SlimInjector<Group> {
                    override fun onInject(data: Group, injector: IViewInjector<out IViewInjector<*>>) {
                        injector.selected(R.id.nameTV, true)
                            .text(R.id.nameTV, data.name)
                            .image(R.id.edit, R.drawable._group_expand_remove)
                            .visibility(R.id.edit, (AppShare.homeGroupCateEditing.value
                                ?: false).toVisibility())
                            .clicked(R.id.item, View.OnClickListener {
                                fragment.unSelectGroup(data)
                            })
                    }
                })
                .attachTo(fragment.view!!.findViewById<RecyclerView>(R.id.groupsJoinedRV).also {
                    // Every position takes one of the three spans, so the groups fill rows of
                    // three.
                    it.layoutManager = GridLayoutManager(it.context, 3).also {
                        it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                fragment.groupJoinedAdapter.getItem(position)
                                return 1
                            }
                        }
                    }
                })
    }
}
