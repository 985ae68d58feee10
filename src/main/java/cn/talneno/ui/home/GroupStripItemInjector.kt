/*
 * Fills one row of the group strip from a Group with just its name, and tapping the name opens
 * GroupDetailActivity with the group id as "id".
 */
package cn.talneno.ui.home

import cn.talneno.R
import cn.talneno.model.Group
import cn.talneno.ui.group.GroupDetailActivity
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector
import org.jetbrains.anko.startActivity

class GroupStripItemInjector(private val fragment: HomeGroupSingleFragment) : SlimInjector<Group> {
    override fun onInject(data: Group, injector: IViewInjector<*>) {
        injector.text(R.id.groupNameTV, data.name)
            .clicked(R.id.groupNameTV) {
                // Only the name view is clickable here, unlike the page cells, where the whole
                // item is.
                fragment.context?.startActivity<GroupDetailActivity>("id" to data.id)
            }
    }
}
