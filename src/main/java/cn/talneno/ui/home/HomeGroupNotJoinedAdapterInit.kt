/*
 * Builds a three-column grid adapter for groups not yet joined and attaches it to
 * groupsNotJoinedRV. Each group is drawn unselected, with an add icon on its edit view. Tapping
 * the item passes the group to the fragment's selectGroup.
 */
package cn.talneno.ui.home

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.talneno.R
import cn.talneno.model.Group
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

class HomeGroupNotJoinedAdapterInit(private val fragment: HomeGroupFragment) : () -> SlimAdapter {
    override fun invoke(): SlimAdapter {
        return SlimAdapter.create()
                .register(R.layout.item_group_expand_item, object : SlimInjector<Group> {
                    override fun onInject(data: Group, injector: IViewInjector<out IViewInjector<*>>) {
                        injector.selected(R.id.nameTV, false)
                            .text(R.id.nameTV, data.name)
                            .image(R.id.edit, R.drawable._group_expand_add)
                            .visible(R.id.edit)
                            .clicked(R.id.item, View.OnClickListener {
                                fragment.selectGroup(data)
                            })
                    }
                })
                .attachTo(fragment.view!!.findViewById<RecyclerView>(R.id.groupsNotJoinedRV).also {
                    it.layoutManager = GridLayoutManager(it.context, 3).also {
                        it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            // Each position takes one span, giving rows of three groups.
                            override fun getSpanSize(position: Int): Int {
                                fragment.groupNotJoinedAdapter.getItem(position)
                                return 1
                            }
                        }
                    }
                })
    }
}
