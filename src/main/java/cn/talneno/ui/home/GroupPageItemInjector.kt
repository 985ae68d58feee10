/*
 * Fills one grid cell of a group page from a Group: avatar thumbnail, name, and a tap on the whole
 * item that opens GroupDetailActivity with the group id under the "id" extra.
 */
package cn.talneno.ui.home

import cn.talneno.R
import cn.talneno.core.extensions.image
import cn.talneno.model.Group
import cn.talneno.ui.group.GroupDetailActivity
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector
import org.jetbrains.anko.startActivity

class GroupPageItemInjector(private val fragment: HomeGroupSingleFragment) : SlimInjector<Group> {
    override fun onInject(data: Group, injector: IViewInjector<*>) {
        injector
            .image(R.id.groupAvatarIV, data.iconImage?.thumbS ?: "")
            .text(R.id.groupNameTV, data.name)
            .clicked(R.id.item) {
                // When the fragment is detached its context is null, so the tap does nothing.
                fragment.context?.startActivity<GroupDetailActivity>("id" to data.id)
            }
    }
}
